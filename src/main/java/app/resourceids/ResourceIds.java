/*
 * Collects fixed Android resource ids as int constants, grouped by resource type into nested
 * holder classes, plus Styleable attribute arrays and the index constants used to read values out
 * of them. The outer class and every nested class have private constructors, so nothing is
 * instantiated and all members are used statically. The int fields are compile-time constants,
 * which Java inlines into any class that reads them, so such a class sees a changed value only
 * once it is itself recompiled. The values are literal numbers rather than references to R, so
 * they name the intended resource only while the app's resource table assigns the same id.
 */
package app.resourceids;

public final class ResourceIds {

    /**
     * Seven consecutive anim ids: ANIM_1 ends in 0x22 and each next constant adds one, up to 0x28
     * for ANIM_7.
     */
    public static final class AnimIds {
        public static final int ANIM_1 = 0x7f010022;

        public static final int ANIM_2 = 0x7f010023;

        public static final int ANIM_3 = 0x7f010024;

        public static final int ANIM_4 = 0x7f010025;

        public static final int ANIM_5 = 0x7f010026;

        public static final int ANIM_6 = 0x7f010027;

        public static final int ANIM_7 = 0x7f010028;

        private AnimIds() {
        }
    }

    /**
     * ATTR_1 is also the last entry of Styleable.ATTRS_1, ATTR_3 through ATTR_8 are all six
     * entries of ATTRS_2, and ATTR_2 with ATTR_9 through ATTR_12 appear in ATTRS_3. A value
     * changed here must also be changed there, since the arrays repeat the literals instead of
     * referring to these fields.
     */
    public static final class AttrIds {
        public static final int ATTR_1 = 0x7f04002c;

        public static final int ATTR_2 = 0x7f040184;

        public static final int ATTR_3 = 0x7f040186;

        public static final int ATTR_4 = 0x7f040187;

        public static final int ATTR_5 = 0x7f040188;

        public static final int ATTR_6 = 0x7f040189;

        public static final int ATTR_7 = 0x7f04018a;

        public static final int ATTR_8 = 0x7f04018b;

        public static final int ATTR_9 = 0x7f04018c;

        public static final int ATTR_10 = 0x7f04018d;

        public static final int ATTR_11 = 0x7f04018e;

        public static final int ATTR_12 = 0x7f0403b6;

        private AttrIds() {
        }
    }

    /**
     * The gaps between COLOR_2, COLOR_3 and COLOR_4 mean no constant can be computed from a
     * neighbour; use each one as written.
     */
    public static final class ColorIds {
        public static final int COLOR_1 = 0x7f060142;

        public static final int COLOR_2 = 0x7f060143;

        public static final int COLOR_3 = 0x7f060150;

        public static final int COLOR_4 = 0x7f060152;

        private ColorIds() {
        }
    }

    /**
     * DIMEN_1 to DIMEN_7 form one consecutive run (0x...5a to 0x...60) and DIMEN_8 to DIMEN_22
     * another (0x...1a5 to 0x...1b3, fifteen values), so offsetting from DIMEN_1 does not reach
     * ids past the gap.
     */
    public static final class DimenIds {
        public static final int DIMEN_1 = 0x7f07005a;

        public static final int DIMEN_2 = 0x7f07005b;

        public static final int DIMEN_3 = 0x7f07005c;

        public static final int DIMEN_4 = 0x7f07005d;

        public static final int DIMEN_5 = 0x7f07005e;

        public static final int DIMEN_6 = 0x7f07005f;

        public static final int DIMEN_7 = 0x7f070060;

        public static final int DIMEN_8 = 0x7f0701a5;

        public static final int DIMEN_9 = 0x7f0701a6;

        public static final int DIMEN_10 = 0x7f0701a7;

        public static final int DIMEN_11 = 0x7f0701a8;

        public static final int DIMEN_12 = 0x7f0701a9;

        public static final int DIMEN_13 = 0x7f0701aa;

        public static final int DIMEN_14 = 0x7f0701ab;

        public static final int DIMEN_15 = 0x7f0701ac;

        public static final int DIMEN_16 = 0x7f0701ad;

        public static final int DIMEN_17 = 0x7f0701ae;

        public static final int DIMEN_18 = 0x7f0701af;

        public static final int DIMEN_19 = 0x7f0701b0;

        public static final int DIMEN_20 = 0x7f0701b1;

        public static final int DIMEN_21 = 0x7f0701b2;

        public static final int DIMEN_22 = 0x7f0701b3;

        private DimenIds() {
        }
    }

    /**
     * Twelve consecutive drawable ids, DRAWABLE_n being 0x7f0801b4 plus n minus 1; for example
     * DRAWABLE_12 is 0x7f0801b4 + 11 = 0x7f0801bf.
     */
    public static final class DrawableIds {
        public static final int DRAWABLE_1 = 0x7f0801b4;

        public static final int DRAWABLE_2 = 0x7f0801b5;

        public static final int DRAWABLE_3 = 0x7f0801b6;

        public static final int DRAWABLE_4 = 0x7f0801b7;

        public static final int DRAWABLE_5 = 0x7f0801b8;

        public static final int DRAWABLE_6 = 0x7f0801b9;

        public static final int DRAWABLE_7 = 0x7f0801ba;

        public static final int DRAWABLE_8 = 0x7f0801bb;

        public static final int DRAWABLE_9 = 0x7f0801bc;

        public static final int DRAWABLE_10 = 0x7f0801bd;

        public static final int DRAWABLE_11 = 0x7f0801be;

        public static final int DRAWABLE_12 = 0x7f0801bf;

        private DrawableIds() {
        }
    }

    /**
     * ID_1 to ID_33 are consecutive (0x7f0a0014 through 0x7f0a0034), after which the values jump
     * irregularly, so the numbering of the names says nothing about the spacing of the ids.
     */
    public static final class IdIds {
        public static final int ID_1 = 0x7f0a0014;

        public static final int ID_2 = 0x7f0a0015;

        public static final int ID_3 = 0x7f0a0016;

        public static final int ID_4 = 0x7f0a0017;

        public static final int ID_5 = 0x7f0a0018;

        public static final int ID_6 = 0x7f0a0019;

        public static final int ID_7 = 0x7f0a001a;

        public static final int ID_8 = 0x7f0a001b;

        public static final int ID_9 = 0x7f0a001c;

        public static final int ID_10 = 0x7f0a001d;

        public static final int ID_11 = 0x7f0a001e;

        public static final int ID_12 = 0x7f0a001f;

        public static final int ID_13 = 0x7f0a0020;

        public static final int ID_14 = 0x7f0a0021;

        public static final int ID_15 = 0x7f0a0022;

        public static final int ID_16 = 0x7f0a0023;

        public static final int ID_17 = 0x7f0a0024;

        public static final int ID_18 = 0x7f0a0025;

        public static final int ID_19 = 0x7f0a0026;

        public static final int ID_20 = 0x7f0a0027;

        public static final int ID_21 = 0x7f0a0028;

        public static final int ID_22 = 0x7f0a0029;

        public static final int ID_23 = 0x7f0a002a;

        public static final int ID_24 = 0x7f0a002b;

        public static final int ID_25 = 0x7f0a002c;

        public static final int ID_26 = 0x7f0a002d;

        public static final int ID_27 = 0x7f0a002e;

        public static final int ID_28 = 0x7f0a002f;

        public static final int ID_29 = 0x7f0a0030;

        public static final int ID_30 = 0x7f0a0031;

        public static final int ID_31 = 0x7f0a0032;

        public static final int ID_32 = 0x7f0a0033;

        public static final int ID_33 = 0x7f0a0034;

        public static final int ID_34 = 0x7f0a003d;

        public static final int ID_35 = 0x7f0a003f;

        public static final int ID_36 = 0x7f0a0040;

        public static final int ID_37 = 0x7f0a0046;

        public static final int ID_38 = 0x7f0a0047;

        public static final int ID_39 = 0x7f0a0054;

        public static final int ID_40 = 0x7f0a0070;

        public static final int ID_41 = 0x7f0a00a6;

        public static final int ID_42 = 0x7f0a00e4;

        public static final int ID_43 = 0x7f0a0162;

        public static final int ID_44 = 0x7f0a0164;

        public static final int ID_45 = 0x7f0a0194;

        public static final int ID_46 = 0x7f0a0196;

        public static final int ID_47 = 0x7f0a019b;

        public static final int ID_48 = 0x7f0a019f;

        public static final int ID_49 = 0x7f0a02a5;

        public static final int ID_50 = 0x7f0a02a6;

        public static final int ID_51 = 0x7f0a02ea;

        public static final int ID_52 = 0x7f0a02eb;

        public static final int ID_53 = 0x7f0a02ec;

        public static final int ID_54 = 0x7f0a02ed;

        public static final int ID_55 = 0x7f0a032e;

        public static final int ID_56 = 0x7f0a032f;

        public static final int ID_57 = 0x7f0a038a;

        public static final int ID_58 = 0x7f0a038b;

        public static final int ID_59 = 0x7f0a038c;

        public static final int ID_60 = 0x7f0a038d;

        public static final int ID_61 = 0x7f0a038e;

        public static final int ID_62 = 0x7f0a038f;

        public static final int ID_63 = 0x7f0a0390;

        public static final int ID_64 = 0x7f0a0391;

        public static final int ID_65 = 0x7f0a0399;

        public static final int ID_66 = 0x7f0a039a;

        public static final int ID_67 = 0x7f0a03ac;

        public static final int ID_68 = 0x7f0a03b1;

        public static final int ID_69 = 0x7f0a04f2;

        private IdIds() {
        }
    }

    public static final class IntegerIds {
        public static final int INTEGER_1 = 0x7f0b0016;

        private IntegerIds() {
        }
    }

    public static final class LayoutIds {
        public static final int LAYOUT_1 = 0x7f0d0047;

        public static final int LAYOUT_2 = 0x7f0d00f1;

        public static final int LAYOUT_3 = 0x7f0d00f2;

        public static final int LAYOUT_4 = 0x7f0d00f9;

        public static final int LAYOUT_5 = 0x7f0d00fa;

        public static final int LAYOUT_6 = 0x7f0d00fe;

        public static final int LAYOUT_7 = 0x7f0d00ff;

        private LayoutIds() {
        }
    }

    public static final class StringIds {
        public static final int STRING_1 = 0x7f1101ee;

        private StringIds() {
        }
    }

    public static final class StyleIds {
        public static final int STYLE_1 = 0x7f120185;

        public static final int STYLE_2 = 0x7f120186;

        public static final int STYLE_3 = 0x7f120188;

        public static final int STYLE_4 = 0x7f12018b;

        public static final int STYLE_5 = 0x7f12018d;

        public static final int STYLE_6 = 0x7f120279;

        public static final int STYLE_7 = 0x7f12027a;

        private StyleIds() {
        }
    }

    /**
     * Each int[] below lists its ids in ascending numeric order, and each ATTRS_k_i constant is
     * position i within array ATTRS_k. For example ATTRS_2 has six entries, so ATTRS_2_0 to
     * ATTRS_2_5 cover it, and ATTRS_2_5 picks 0x7f04018b. Inserting or reordering an array entry
     * shifts every later position, so the matching index constants must move with it.
     */
    public static final class Styleable {
        public static final int ATTRS_5_0 = 0x0;
        public static final int ATTRS_5_1 = 0x1;

        /**
         * ATTRS_6 has twelve entries, hence indices 0 through 0xb.
         */
        public static final int ATTRS_6_0 = 0x0;
        public static final int ATTRS_6_1 = 0x1;
        public static final int ATTRS_6_2 = 0x2;
        public static final int ATTRS_6_3 = 0x3;
        public static final int ATTRS_6_4 = 0x4;
        public static final int ATTRS_6_5 = 0x5;
        public static final int ATTRS_6_6 = 0x6;
        public static final int ATTRS_6_7 = 0x7;
        public static final int ATTRS_6_8 = 0x8;
        public static final int ATTRS_6_9 = 0x9;
        public static final int ATTRS_6_10 = 0xa;
        public static final int ATTRS_6_11 = 0xb;
        /**
         * ATTRS_7_0 and ATTRS_7_1 index the two-entry ATTRS_7, and ATTRS_1_0 to ATTRS_1_2 the
         * three-entry ATTRS_1, though both groups follow the ATTRS_6 block directly.
         */
        public static final int ATTRS_7_0 = 0x0;
        public static final int ATTRS_7_1 = 0x1;
        public static final int ATTRS_1_0 = 0x0;
        public static final int ATTRS_1_1 = 0x1;
        public static final int ATTRS_1_2 = 0x2;

        public static final int ATTRS_2_0 = 0x0;
        public static final int ATTRS_2_1 = 0x1;

        public static final int ATTRS_2_2 = 0x2;

        public static final int ATTRS_2_3 = 0x3;

        public static final int ATTRS_2_4 = 0x4;

        public static final int ATTRS_2_5 = 0x5;

        public static final int ATTRS_3_0 = 0x0;
        public static final int ATTRS_3_1 = 0x1;
        public static final int ATTRS_3_2 = 0x2;
        public static final int ATTRS_3_3 = 0x3;
        public static final int ATTRS_3_4 = 0x4;
        public static final int ATTRS_3_5 = 0x5;
        public static final int ATTRS_3_6 = 0x6;
        public static final int ATTRS_3_7 = 0x7;
        public static final int ATTRS_3_8 = 0x8;
        public static final int ATTRS_3_9 = 0x9;
        /**
         * ATTRS_4 and ATTRS_5 share their first entry, 0x01010003, so index 0 picks the same id in
         * both.
         */
        public static final int ATTRS_4_0 = 0x0;

        public static final int ATTRS_4_1 = 0x1;

        public static final int ATTRS_4_2 = 0x2;

        /**
         * Sorting puts 0x7f04002c, equal to AttrIds.ATTR_1, after the two smaller values, so
         * ATTRS_1_2 is its index.
         */
        public static final int[] ATTRS_1 = {
                0x010101a5, 0x0101031f, 0x7f04002c
        };

        public static final int[] ATTRS_2 = {
                0x7f040186, 0x7f040187, 0x7f040188, 0x7f040189, 0x7f04018a, 0x7f04018b
        };

        /**
         * ATTRS_3_0 to ATTRS_3_9 index these ten entries; the last five are AttrIds ATTR_2 and
         * ATTR_9 through ATTR_12 in order, so ATTRS_3_5 selects 0x7f040184.
         */
        public static final int[] ATTRS_3 = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040184, 0x7f04018c, 0x7f04018d, 0x7f04018e, 0x7f0403b6
        };

        public static final int[] ATTRS_4 = {
                0x01010003, 0x010100d0, 0x010100d1
        };

        public static final int[] ATTRS_5 = {
                0x01010003, 0x010100d1
        };

        /**
         * Twelve entries, indexed by ATTRS_6_0 to ATTRS_6_11; ATTRS_6_11 (0xb) selects the last
         * one, 0x01010513.
         */
        public static final int[] ATTRS_6 = {
                0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513
        };

        /**
         * Its first entry equals the first entry of ATTRS_1; the second is read with ATTRS_7_1.
         */
        public static final int[] ATTRS_7 = {
                0x010101a5, 0x01010514
        };

        private Styleable() {
        }
    }

    private ResourceIds() {
    }
}
