/*
 * Holds integer resource ids grouped by kind in nested holder classes, plus attribute-set arrays
 * and the position of each entry within them. Each constant name ends in its own value written in
 * hexadecimal. App ids all begin with 0x7F, and the second byte is shared within one holder, which
 * keeps the kinds apart. Ids beginning with 0x0101 are platform attributes and appear only inside
 * Styleable. The Styleable index constants give positions within those arrays, so any change to an
 * array's order must be matched by its indices.
 */
package app.resources;

public final class ResourceIds {
	/**
	 * Each holder has a private constructor, so none of these constant holders can be
	 * instantiated.
	 */
	private ResourceIds() {}

	/**
	 * Attribute ids under 0x7F04; every app id that appears in a Styleable array has a constant
	 * here with the same hexadecimal suffix, so renaming or dropping one here must be mirrored in
	 * the array names and indices.
	 */
	public static final class Attr {
		/**
		 * Worked example of the naming rule: 0x7F000000 (2130706432) plus 0x04002C (262188) gives
		 * 2130968620, which is 0x7F04002C.
		 */
		public static final int attr_7f04002c = 2130968620;

		public static final int attr_7f0400f6 = 2130968822;

		public static final int attr_7f040184 = 2130968964;

		public static final int attr_7f040186 = 2130968966;

		public static final int attr_7f040187 = 2130968967;

		public static final int attr_7f040188 = 2130968968;

		public static final int attr_7f040189 = 2130968969;

		public static final int attr_7f04018a = 2130968970;

		public static final int attr_7f04018b = 2130968971;

		public static final int attr_7f04018c = 2130968972;

		public static final int attr_7f04018d = 2130968973;

		public static final int attr_7f04018e = 2130968974;

		public static final int attr_7f0401e6 = 2130969062;

		public static final int attr_7f0401ef = 2130969071;

		public static final int attr_7f0401f0 = 2130969072;

		public static final int attr_7f0401f1 = 2130969073;

		public static final int attr_7f040221 = 2130969121;

		public static final int attr_7f04022b = 2130969131;

		public static final int attr_7f04022c = 2130969132;

		public static final int attr_7f040327 = 2130969383;

		public static final int attr_7f0403b6 = 2130969526;

		private Attr() {}
	}

	/**
	 * Boolean ids under 0x7F06; the low 16 bits vary per entry, e.g. 0x7F060000 (2131099648) plus
	 * 0x0142 (322) gives 2131099970.
	 */
	public static final class Bool {
		public static final int bool_7f060142 = 2131099970;

		public static final int bool_7f060143 = 2131099971;

		public static final int bool_7f060150 = 2131099984;

		public static final int bool_7f060152 = 2131099986;

		private Bool() {}
	}

	/**
	 * Dimension ids under 0x7F07 in two consecutive runs, 0x5A to 0x60 and 0x1A5 to 0x1B3, each
	 * rising by one per constant; a value out of step with its neighbours means it no longer
	 * matches its name.
	 */
	public static final class Dimen {
		public static final int dimen_7f07005a = 2131165274;

		public static final int dimen_7f07005b = 2131165275;

		public static final int dimen_7f07005c = 2131165276;

		public static final int dimen_7f07005d = 2131165277;

		public static final int dimen_7f07005e = 2131165278;

		public static final int dimen_7f07005f = 2131165279;

		public static final int dimen_7f070060 = 2131165280;

		public static final int dimen_7f0701a5 = 2131165605;

		public static final int dimen_7f0701a6 = 2131165606;

		public static final int dimen_7f0701a7 = 2131165607;

		public static final int dimen_7f0701a8 = 2131165608;

		public static final int dimen_7f0701a9 = 2131165609;

		public static final int dimen_7f0701aa = 2131165610;

		public static final int dimen_7f0701ab = 2131165611;

		public static final int dimen_7f0701ac = 2131165612;

		public static final int dimen_7f0701ad = 2131165613;

		public static final int dimen_7f0701ae = 2131165614;

		public static final int dimen_7f0701af = 2131165615;

		public static final int dimen_7f0701b0 = 2131165616;

		public static final int dimen_7f0701b1 = 2131165617;

		public static final int dimen_7f0701b2 = 2131165618;

		public static final int dimen_7f0701b3 = 2131165619;

		private Dimen() {}
	}

	/**
	 * Drawable ids under 0x7F08 in one unbroken run from 0x1B4 to 0x1BF, twelve constants, with
	 * values 2131231156 to 2131231167.
	 */
	public static final class Drawable2 {
		public static final int drawable_7f0801b4 = 2131231156;

		public static final int drawable_7f0801b5 = 2131231157;

		public static final int drawable_7f0801b6 = 2131231158;

		public static final int drawable_7f0801b7 = 2131231159;

		public static final int drawable_7f0801b8 = 2131231160;

		public static final int drawable_7f0801b9 = 2131231161;

		public static final int drawable_7f0801ba = 2131231162;

		public static final int drawable_7f0801bb = 2131231163;

		public static final int drawable_7f0801bc = 2131231164;

		public static final int drawable_7f0801bd = 2131231165;

		public static final int drawable_7f0801be = 2131231166;

		public static final int drawable_7f0801bf = 2131231167;

		private Drawable2() {}
	}

	/**
	 * View ids under 0x7F0A; 0x14 through 0x34 form one run of 33 consecutive values (2131361812
	 * to 2131361844), and the rest are scattered.
	 */
	public static final class Id {
		public static final int id_7f0a0014 = 2131361812;

		public static final int id_7f0a0015 = 2131361813;

		public static final int id_7f0a0016 = 2131361814;

		public static final int id_7f0a0017 = 2131361815;

		public static final int id_7f0a0018 = 2131361816;

		public static final int id_7f0a0019 = 2131361817;

		public static final int id_7f0a001a = 2131361818;

		public static final int id_7f0a001b = 2131361819;

		public static final int id_7f0a001c = 2131361820;

		public static final int id_7f0a001d = 2131361821;

		public static final int id_7f0a001e = 2131361822;

		public static final int id_7f0a001f = 2131361823;

		public static final int id_7f0a0020 = 2131361824;

		public static final int id_7f0a0021 = 2131361825;

		public static final int id_7f0a0022 = 2131361826;

		public static final int id_7f0a0023 = 2131361827;

		public static final int id_7f0a0024 = 2131361828;

		public static final int id_7f0a0025 = 2131361829;

		public static final int id_7f0a0026 = 2131361830;

		public static final int id_7f0a0027 = 2131361831;

		public static final int id_7f0a0028 = 2131361832;

		public static final int id_7f0a0029 = 2131361833;

		public static final int id_7f0a002a = 2131361834;

		public static final int id_7f0a002b = 2131361835;

		public static final int id_7f0a002c = 2131361836;

		public static final int id_7f0a002d = 2131361837;

		public static final int id_7f0a002e = 2131361838;

		public static final int id_7f0a002f = 2131361839;

		public static final int id_7f0a0030 = 2131361840;

		public static final int id_7f0a0031 = 2131361841;

		public static final int id_7f0a0032 = 2131361842;

		public static final int id_7f0a0033 = 2131361843;

		public static final int id_7f0a0034 = 2131361844;

		public static final int id_7f0a003d = 2131361853;

		public static final int id_7f0a003f = 2131361855;

		public static final int id_7f0a0040 = 2131361856;

		public static final int id_7f0a0046 = 2131361862;

		public static final int id_7f0a0047 = 2131361863;

		public static final int id_7f0a0054 = 2131361876;

		public static final int id_7f0a0070 = 2131361904;

		public static final int id_7f0a0071 = 2131361905;

		public static final int id_7f0a00a6 = 2131361958;

		public static final int id_7f0a00e4 = 2131362020;

		public static final int id_7f0a0106 = 2131362054;

		public static final int id_7f0a0162 = 2131362146;

		public static final int id_7f0a0194 = 2131362196;

		public static final int id_7f0a0196 = 2131362198;

		public static final int id_7f0a019b = 2131362203;

		public static final int id_7f0a019f = 2131362207;

		public static final int id_7f0a02a3 = 2131362467;

		public static final int id_7f0a02a5 = 2131362469;

		public static final int id_7f0a02a6 = 2131362470;

		public static final int id_7f0a02e9 = 2131362537;

		public static final int id_7f0a02ea = 2131362538;

		public static final int id_7f0a02eb = 2131362539;

		public static final int id_7f0a02ec = 2131362540;

		public static final int id_7f0a02ed = 2131362541;

		public static final int id_7f0a032c = 2131362604;

		public static final int id_7f0a032e = 2131362606;

		public static final int id_7f0a032f = 2131362607;

		public static final int id_7f0a0373 = 2131362675;

		public static final int id_7f0a038a = 2131362698;

		public static final int id_7f0a038b = 2131362699;

		public static final int id_7f0a038c = 2131362700;

		public static final int id_7f0a038d = 2131362701;

		public static final int id_7f0a038e = 2131362702;

		public static final int id_7f0a038f = 2131362703;

		public static final int id_7f0a0390 = 2131362704;

		public static final int id_7f0a0391 = 2131362705;

		public static final int id_7f0a0399 = 2131362713;

		public static final int id_7f0a039a = 2131362714;

		public static final int id_7f0a03ac = 2131362732;

		public static final int id_7f0a03b1 = 2131362737;

		public static final int id_7f0a03bb = 2131362747;

		private Id() {}
	}

	/**
	 * Integer ids under 0x7F0B. Inside ResourceIds the plain name Integer refers to this holder,
	 * not java.lang.Integer, so code in this file must use the qualified name to reach the boxed
	 * type.
	 */
	public static final class Integer {
		public static final int integer_7f0b0016 = 2131427350;

		private Integer() {}
	}

	/**
	 * Layout ids under 0x7F0D, e.g. 0x7F0D0000 (2131558400) plus 0x47 (71) gives 2131558471.
	 */
	public static final class Layout2 {
		public static final int layout_7f0d0047 = 2131558471;

		public static final int layout_7f0d00f1 = 2131558641;

		public static final int layout_7f0d00f2 = 2131558642;

		public static final int layout_7f0d00f9 = 2131558649;

		public static final int layout_7f0d00fa = 2131558650;

		public static final int layout_7f0d00fe = 2131558654;

		public static final int layout_7f0d00ff = 2131558655;

		private Layout2() {}
	}

	/**
	 * Plurals ids under 0x7F11; 0x7F110000 is 2131820544, and the suffix 0x1EE adds 494 to give
	 * 2131821038.
	 */
	public static final class Plurals {
		public static final int plurals_7f1101ee = 2131821038;

		private Plurals() {}
	}

	/**
	 * String ids under 0x7F12; the largest, 2131886840, is still below the signed int limit of
	 * 2147483647, so all these values stay positive.
	 */
	public static final class Str {
		public static final int string_7f120185 = 2131886469;

		public static final int string_7f120186 = 2131886470;

		public static final int string_7f120188 = 2131886472;

		public static final int string_7f12018b = 2131886475;

		public static final int string_7f12018d = 2131886477;

		public static final int string_7f120279 = 2131886713;

		public static final int string_7f12027a = 2131886714;

		public static final int string_7f1202f8 = 2131886840;

		private Str() {}
	}

	// Attribute sets, each followed by the indices of its entries.
	public static final class Styleable {
		/**
		 * Three ids in ascending order: two platform attributes (0x010101A5, 0x0101031F), then
		 * this app's 0x7F04002C. Each array here is named after its last and highest entry and
		 * kept in ascending order, which is the order the platform's attribute lookup expects. The
		 * constants that follow give each id's position in the array.
		 */
		public static final int[] attrs_7f04002c = {16843173, 16843551, 2130968620};

		/**
		 * Index constants are named array_entry, so this one is position 0 of attrs_7f04002c,
		 * where 16843173 (0x010101A5) sits.
		 */
		public static final int attrs_7f04002c_010101a5 = 0;

		public static final int attrs_7f04002c_0101031f = 1;

		public static final int attrs_7f04002c_7f04002c = 2;

		/**
		 * Two app attributes in ascending order, 0x7F0401E6 (2130969062) and then 0x7F040327
		 * (2130969383).
		 */
		public static final int[] attrs_7f040327 = {2130969062, 2130969383};

		public static final int attrs_7f040327_7f0401e6 = 0;

		public static final int attrs_7f040327_7f040327 = 1;

		/**
		 * Platform attribute 0x010100B3 comes first, because platform ids sort below every 0x7F
		 * id; six app attributes follow in ascending order, and indices 0 to 6 keep that order.
		 */
		public static final int[] attrs_7f04022c = {16842931, 2130969071, 2130969072, 2130969073, 2130969121, 2130969131, 2130969132};

		public static final int attrs_7f04022c_010100b3 = 0;

		public static final int attrs_7f04022c_7f0401ef = 1;

		public static final int attrs_7f04022c_7f0401f0 = 2;

		public static final int attrs_7f04022c_7f0401f1 = 3;

		public static final int attrs_7f04022c_7f040221 = 4;

		public static final int attrs_7f04022c_7f04022b = 5;

		public static final int attrs_7f04022c_7f04022c = 6;

		/**
		 * Six consecutive app attributes, 0x7F040186 to 0x7F04018B, so each index equals its
		 * suffix minus 0x186; for example, 0x18A gives 4.
		 */
		public static final int[] attrs_7f04018b = {2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971};

		public static final int attrs_7f04018b_7f040186 = 0;

		public static final int attrs_7f04018b_7f040187 = 1;

		public static final int attrs_7f04018b_7f040188 = 2;

		public static final int attrs_7f04018b_7f040189 = 3;

		public static final int attrs_7f04018b_7f04018a = 4;

		public static final int attrs_7f04018b_7f04018b = 5;

		/**
		 * Ten entries: five platform attributes at indices 0 to 4, then five app attributes at 5
		 * to 9. Inserting an entry means renumbering every index after it.
		 */
		public static final int[] attrs_7f0403b6 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968964, 2130968972, 2130968973, 2130968974, 2130969526};

		public static final int attrs_7f0403b6_01010532 = 0;

		public static final int attrs_7f0403b6_01010533 = 1;

		public static final int attrs_7f0403b6_0101053f = 2;

		public static final int attrs_7f0403b6_0101056f = 3;

		public static final int attrs_7f0403b6_01010570 = 4;

		public static final int attrs_7f0403b6_7f040184 = 5;

		public static final int attrs_7f0403b6_7f04018c = 6;

		public static final int attrs_7f0403b6_7f04018d = 7;

		public static final int attrs_7f0403b6_7f04018e = 8;

		/**
		 * The last index is the array length minus one, 10 - 1 = 9.
		 */
		public static final int attrs_7f0403b6_7f0403b6 = 9;

		/**
		 * Twelve platform attributes and none from this app; its name, 01010513, is the id of its
		 * last entry, 16844051.
		 */
		public static final int[] attrs_01010513 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

		public static final int attrs_01010513_0101019d = 0;

		public static final int attrs_01010513_0101019e = 1;

		public static final int attrs_01010513_010101a1 = 2;

		public static final int attrs_01010513_010101a2 = 3;

		public static final int attrs_01010513_010101a3 = 4;

		public static final int attrs_01010513_010101a4 = 5;

		public static final int attrs_01010513_01010201 = 6;

		public static final int attrs_01010513_0101020b = 7;

		public static final int attrs_01010513_01010510 = 8;

		public static final int attrs_01010513_01010511 = 9;

		public static final int attrs_01010513_01010512 = 10;

		public static final int attrs_01010513_01010513 = 11;

		/**
		 * Pairs platform attribute 0x010101A5, which is also first in attrs_7f04002c, with
		 * 0x01010514; the shared id has its own index constant in each array, and both are 0.
		 */
		public static final int[] attrs_01010514 = {16843173, 16844052};

		public static final int attrs_01010514_010101a5 = 0;

		public static final int attrs_01010514_01010514 = 1;

		private Styleable() {}
	}
}
