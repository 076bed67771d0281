/*
 * Holds fixed int constants in nested holder classes grouped by kind, each with only a private
 * constructor, and every value is a literal rather than computed. Most groups are plain lists,
 * while StyleableIds pairs each int array with index constants into it, and several array entries
 * repeat AttrIds values literally. Because the plain int fields are compile-time constants, Java
 * copies their values into every class that uses them, so changing one requires recompiling those
 * classes.
 */
package app.resources2;

public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Every value here also appears verbatim inside a StyleableIds array: attrA in styleableA,
     * attrC to attrH in styleableE, and attrB and attrI to attrL in styleableL. Editing one here
     * does not change the array copy, so both must be edited together.
     */
    public static final class AttrIds {
        public static final int attrA = 2130968620;
        public static final int attrB = 2130968964;
        public static final int attrC = 2130968966;
        public static final int attrD = 2130968967;
        public static final int attrE = 2130968968;
        public static final int attrF = 2130968969;
        public static final int attrG = 2130968970;
        public static final int attrH = 2130968971;
        public static final int attrI = 2130968972;
        public static final int attrJ = 2130968973;
        public static final int attrK = 2130968974;
        public static final int attrL = 2130969526;

        private AttrIds() {
        }
    }


    /**
     * The values form two consecutive pairs, and none of them is repeated in another group here.
     */
    public static final class StringIds {
        public static final int stringA = 2131099675;
        public static final int stringB = 2131099676;
        public static final int stringC = 2131099970;
        public static final int stringD = 2131099971;

        private StringIds() {
        }
    }


    /**
     * Two runs of consecutive values: dimenA to dimenG, then dimenH to dimenV.
     */
    public static final class DimenIds {
        public static final int dimenA = 2131165274;
        public static final int dimenB = 2131165275;
        public static final int dimenC = 2131165276;
        public static final int dimenD = 2131165277;
        public static final int dimenE = 2131165278;
        public static final int dimenF = 2131165279;
        public static final int dimenG = 2131165280;
        public static final int dimenH = 2131165605;
        public static final int dimenI = 2131165606;
        public static final int dimenJ = 2131165607;
        public static final int dimenK = 2131165608;
        public static final int dimenL = 2131165609;
        public static final int dimenM = 2131165610;
        public static final int dimenN = 2131165611;
        public static final int dimenO = 2131165612;
        public static final int dimenP = 2131165613;
        public static final int dimenQ = 2131165614;
        public static final int dimenR = 2131165615;
        public static final int dimenS = 2131165616;
        public static final int dimenT = 2131165617;
        public static final int dimenU = 2131165618;
        public static final int dimenV = 2131165619;

        private DimenIds() {
        }
    }


    /**
     * Values rise by exactly one from drawableA through drawableL.
     */
    public static final class DrawableIds {
        public static final int drawableA = 2131231156;
        public static final int drawableB = 2131231157;
        public static final int drawableC = 2131231158;
        public static final int drawableD = 2131231159;
        public static final int drawableE = 2131231160;
        public static final int drawableF = 2131231161;
        public static final int drawableG = 2131231162;
        public static final int drawableH = 2131231163;
        public static final int drawableI = 2131231164;
        public static final int drawableJ = 2131231165;
        public static final int drawableK = 2131231166;
        public static final int drawableL = 2131231167;

        private DrawableIds() {
        }
    }


    /**
     * Values ascend with the names, running consecutively from viewA to viewUpperG and with gaps
     * from viewUpperH on.
     */
    public static final class ViewIds {
        public static final int viewA = 2131361812;
        public static final int viewB = 2131361813;
        public static final int viewC = 2131361814;
        public static final int viewD = 2131361815;
        public static final int viewE = 2131361816;
        public static final int viewF = 2131361817;
        public static final int viewG = 2131361818;
        public static final int viewH = 2131361819;
        public static final int viewI = 2131361820;
        public static final int viewJ = 2131361821;
        public static final int viewK = 2131361822;
        public static final int viewL = 2131361823;
        public static final int viewM = 2131361824;
        public static final int viewN = 2131361825;
        public static final int viewO = 2131361826;
        public static final int viewP = 2131361827;
        public static final int viewQ = 2131361828;
        public static final int viewR = 2131361829;
        public static final int viewS = 2131361830;
        public static final int viewT = 2131361831;
        public static final int viewU = 2131361832;
        public static final int viewV = 2131361833;
        public static final int viewW = 2131361834;
        public static final int viewX = 2131361835;
        public static final int viewY = 2131361836;
        public static final int viewZ = 2131361837;
        public static final int viewUpperA = 2131361838;
        public static final int viewUpperB = 2131361839;
        public static final int viewUpperC = 2131361840;
        public static final int viewUpperD = 2131361841;
        public static final int viewUpperE = 2131361842;
        public static final int viewUpperF = 2131361843;
        public static final int viewUpperG = 2131361844;
        public static final int viewUpperH = 2131361853;
        public static final int viewUpperI = 2131361855;
        public static final int viewUpperJ = 2131361856;
        public static final int viewUpperK = 2131361862;
        public static final int viewUpperL = 2131361863;
        public static final int viewUpperM = 2131361876;
        public static final int viewUpperN = 2131361904;
        public static final int viewUpperO = 2131361958;
        public static final int viewUpperP = 2131362020;
        public static final int viewUpperQ = 2131362146;
        public static final int viewUpperR = 2131362196;
        public static final int viewUpperS = 2131362198;
        public static final int viewUpperT = 2131362203;
        public static final int viewUpperU = 2131362207;
        public static final int viewUpperV = 2131362469;
        public static final int viewUpperW = 2131362470;
        public static final int viewUpperX = 2131362538;
        public static final int viewUpperY = 2131362539;
        public static final int viewUpperZ = 2131362540;
        public static final int viewA0 = 2131362541;
        public static final int viewB0 = 2131362606;
        public static final int viewC0 = 2131362607;
        public static final int viewD0 = 2131362698;
        public static final int viewE0 = 2131362699;
        public static final int viewF0 = 2131362700;
        public static final int viewG0 = 2131362701;
        public static final int viewH0 = 2131362702;
        public static final int viewI0 = 2131362703;
        public static final int viewJ0 = 2131362704;
        public static final int viewK0 = 2131362705;
        public static final int viewL0 = 2131362713;
        public static final int viewM0 = 2131362714;
        public static final int viewN0 = 2131362732;
        public static final int viewO0 = 2131362737;

        private ViewIds() {
        }
    }


    public static final class LayoutIds {
        public static final int layoutA = 2131427350;

        private LayoutIds() {
        }
    }


    /**
     * Ascending but not consecutive; only colorB and colorC, colorD and colorE, and colorF and
     * colorG are adjacent pairs.
     */
    public static final class ColorIds {
        public static final int colorA = 2131558471;
        public static final int colorB = 2131558641;
        public static final int colorC = 2131558642;
        public static final int colorD = 2131558649;
        public static final int colorE = 2131558650;
        public static final int colorF = 2131558654;
        public static final int colorG = 2131558655;

        private ColorIds() {
        }
    }


    public static final class StyleIds {
        public static final int styleA = 2131821038;

        private StyleIds() {
        }
    }


    /**
     * Ascending, with animA and animB and animF and animG as the only adjacent pairs.
     */
    public static final class AnimIds {
        public static final int animA = 2131886469;
        public static final int animB = 2131886470;
        public static final int animC = 2131886472;
        public static final int animD = 2131886475;
        public static final int animE = 2131886477;
        public static final int animF = 2131886713;
        public static final int animG = 2131886714;

        private AnimIds() {
        }
    }


    /**
     * Each array is followed, in name order, by index constants for its positions: styleableA by B
     * to D, styleableE by F to K, styleableL by M to V, styleableW by X to UpperI, and
     * styleableUpperJ by UpperK and UpperL. Each index run starts at 0 and matches its array's
     * length of 3, 6, 10, 12 or 2. Adding, removing or reordering an entry therefore means
     * renumbering its indices. Entries in every array are in ascending order.
     */
    public static final class StyleableIds {
        /**
         * The last entry equals AttrIds.attrA, so index styleableD, which is 2, reads that value.
         */
        public static final int[] styleableA = {16843173, 16843551, 2130968620};
        /**
         * Holds AttrIds.attrC to attrH in that order, so styleableF at 0 reads attrC and
         * styleableK at 5 reads attrH.
         */
        public static final int[] styleableE = {2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971};
        /**
         * Positions 5 to 9 hold AttrIds.attrB, attrI, attrJ, attrK and attrL, reached through
         * styleableR to styleableV. Positions 0 to 4, reached via styleableM to styleableQ, hold
         * literals not defined elsewhere here.
         */
        public static final int[] styleableL = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968964, 2130968972, 2130968973, 2130968974, 2130969526};
        /**
         * Contains only literals not defined elsewhere here, indexed by styleableX at 0 through
         * styleableUpperI at 11.
         */
        public static final int[] styleableW = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Its first entry is the same literal as styleableA's first entry.
         */
        public static final int[] styleableUpperJ = {16843173, 16844052};
        public static final int styleableUpperK = 0x0;
        public static final int styleableUpperL = 0x1;
        public static final int styleableB = 0x0;
        public static final int styleableC = 0x1;
        public static final int styleableD = 0x2;
        public static final int styleableF = 0x0;
        public static final int styleableG = 0x1;
        public static final int styleableH = 0x2;
        public static final int styleableI = 0x3;
        public static final int styleableJ = 0x4;
        public static final int styleableK = 0x5;
        public static final int styleableM = 0x0;
        public static final int styleableN = 0x1;
        public static final int styleableO = 0x2;
        public static final int styleableP = 0x3;
        public static final int styleableQ = 0x4;
        public static final int styleableR = 0x5;
        public static final int styleableS = 0x6;
        public static final int styleableT = 0x7;
        public static final int styleableU = 0x8;
        public static final int styleableV = 0x9;
        /**
         * These hex literals equal decimal 0 to 11, so 0xa and 0xb are positions 10 and 11 of
         * styleableW.
         */
        public static final int styleableX = 0x0;
        public static final int styleableY = 0x1;
        public static final int styleableZ = 0x2;
        public static final int styleableUpperA = 0x3;
        public static final int styleableUpperB = 0x4;
        public static final int styleableUpperC = 0x5;
        public static final int styleableUpperD = 0x6;
        public static final int styleableUpperE = 0x7;
        public static final int styleableUpperF = 0x8;
        public static final int styleableUpperG = 0x9;
        public static final int styleableUpperH = 0xa;
        public static final int styleableUpperI = 0xb;

        private StyleableIds() {
        }
    }
}
