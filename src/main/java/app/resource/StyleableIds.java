/*
 * Holds styleable tables as mutable static fields: each array lists attribute resource ids, and
 * each int field named after an array gives a position in that array.
 */
package app.resource;

public abstract class StyleableIds {
    /**
     * Twelve ids, read through connectionStyleable_0 to _11. Every array in this class is sorted
     * in ascending order.
     */
    public static int[] connectionStyleable = new int[]{16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130903156, 2130903157, 2130903158, 2130903162, 2130903274, 2130903292};
    /**
     * Four ids; compoundStyleable_0 to _3 cover every position.
     */
    public static int[] compoundStyleable = new int[]{16842930, 16843256, 2130903190, 2130903191};
    /**
     * Six ids; frameStyleable_0 to _5 cover every position.
     */
    public static int[] frameStyleable = new int[]{16843247, 16843248, 16843249, 2130903163, 2130903364, 2130903365};
    /**
     * Four ids, but only positions 2 and 3 have index fields here.
     */
    public static int[] gridStyleable = new int[]{16843039, 16843040, 2130903265, 2130903266};
    /**
     * The index fields follow in mixed order; each one's value equals the number at the end of its
     * name.
     */
    public static int switchStyleable_3 = 3;
    /**
     * progressStyleable has seven ids but index fields for positions 1 to 6 only, with none for
     * position 0.
     */
    public static int progressStyleable_2 = 2;
    public static int switchStyleable_4 = 4;
    public static int progressStyleable_3 = 3;
    public static int progressStyleable_4 = 4;
    public static int compoundStyleable_0 = 0;
    public static int progressStyleable_5 = 5;
    public static int compoundStyleable_1 = 1;
    public static int progressStyleable_6 = 6;
    public static int compoundStyleable_2 = 2;
    public static int compoundStyleable_3 = 3;
    /**
     * scrollStyleable has ten ids, matched by scrollStyleable_0 to _9.
     */
    public static int scrollStyleable_0 = 0;
    public static int scrollStyleable_1 = 1;
    /**
     * viewStyleable has 36 ids, matched by viewStyleable_0 to _35.
     */
    public static int viewStyleable_0 = 0;
    public static int scrollStyleable_2 = 2;
    public static int viewStyleable_1 = 1;
    public static int scrollStyleable_3 = 3;
    public static int viewStyleable_2 = 2;
    public static int scrollStyleable_4 = 4;
    public static int viewStyleable_3 = 3;
    public static int scrollStyleable_5 = 5;
    public static int viewStyleable_4 = 4;
    public static int scrollStyleable_6 = 6;
    public static int viewStyleable_5 = 5;
    public static int scrollStyleable_7 = 7;
    public static int viewStyleable_6 = 6;
    public static int scrollStyleable_8 = 8;
    public static int viewStyleable_7 = 7;
    public static int scrollStyleable_9 = 9;
    public static int viewStyleable_8 = 8;
    public static int viewStyleable_9 = 9;
    /**
     * swipeStyleable holds the same ten ids in the same order as scrollStyleable, so matching
     * index fields of the two read the same id.
     */
    public static int swipeStyleable_0 = 0;
    public static int viewStyleable_10 = 10;
    public static int swipeStyleable_1 = 1;
    public static int viewStyleable_11 = 11;
    public static int swipeStyleable_2 = 2;
    public static int viewStyleable_12 = 12;
    public static int swipeStyleable_3 = 3;
    public static int viewStyleable_13 = 13;
    public static int swipeStyleable_4 = 4;
    public static int viewStyleable_14 = 14;
    public static int swipeStyleable_5 = 5;
    public static int viewStyleable_15 = 15;
    public static int swipeStyleable_6 = 6;
    public static int viewStyleable_16 = 16;
    public static int swipeStyleable_7 = 7;
    public static int viewStyleable_17 = 17;
    public static int swipeStyleable_8 = 8;
    public static int viewStyleable_18 = 18;
    public static int swipeStyleable_9 = 9;
    public static int frameStyleable_0 = 0;
    public static int viewStyleable_19 = 19;
    public static int frameStyleable_1 = 1;
    public static int viewStyleable_20 = 20;
    public static int frameStyleable_2 = 2;
    public static int viewStyleable_21 = 21;
    public static int frameStyleable_3 = 3;
    public static int viewStyleable_22 = 22;
    public static int frameStyleable_4 = 4;
    public static int viewStyleable_23 = 23;
    public static int frameStyleable_5 = 5;
    public static int viewStyleable_24 = 24;
    public static int viewStyleable_25 = 25;
    public static int connectionStyleable_0 = 0;
    public static int viewStyleable_26 = 26;
    public static int connectionStyleable_1 = 1;
    public static int viewStyleable_27 = 27;
    public static int connectionStyleable_2 = 2;
    public static int viewStyleable_28 = 28;
    public static int connectionStyleable_3 = 3;
    public static int viewStyleable_29 = 29;
    public static int connectionStyleable_4 = 4;
    public static int viewStyleable_30 = 30;
    public static int connectionStyleable_5 = 5;
    public static int viewStyleable_31 = 31;
    public static int connectionStyleable_6 = 6;
    public static int viewStyleable_32 = 32;
    public static int connectionStyleable_7 = 7;
    public static int viewStyleable_33 = 33;
    public static int connectionStyleable_8 = 8;
    public static int viewStyleable_34 = 34;
    public static int connectionStyleable_9 = 9;
    public static int viewStyleable_35 = 35;
    public static int connectionStyleable_10 = 10;
    public static int connectionStyleable_11 = 11;
    /**
     * textStyleable has three ids, with index fields for positions 1 and 2.
     */
    public static int textStyleable_1 = 1;
    public static int textStyleable_2 = 2;
    /**
     * toolbarStyleable has a single id, at position 0.
     */
    public static int toolbarStyleable_0 = 0;
    public static int gridStyleable_2 = 2;
    /**
     * switchStyleable has five ids; switchStyleable_0 to _4 cover every position.
     */
    public static int switchStyleable_0 = 0;
    public static int gridStyleable_3 = 3;
    public static int switchStyleable_1 = 1;
    public static int switchStyleable_2 = 2;
    public static int progressStyleable_1 = 1;
    /**
     * Each array is its own object even where the contents match, so changing one leaves the
     * others alone.
     */
    public static int[] progressStyleable = new int[]{16842994, 16843062, 2130903078, 2130903269, 2130903324, 2130903334, 2130903416};
    /**
     * Contains all six ids of frameStyleable, at positions 0 to 2 and 5 to 7.
     */
    public static int[] scrollStyleable = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130903163, 2130903364, 2130903365, 2130903372, 2130903373};
    /**
     * Same contents as scrollStyleable.
     */
    public static int[] swipeStyleable = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130903163, 2130903364, 2130903365, 2130903372, 2130903373};
    /**
     * Its first four ids are compoundStyleable's, with one more at the end.
     */
    public static int[] switchStyleable = new int[]{16842930, 16843256, 2130903190, 2130903191, 2130903417};
    public static int[] textStyleable = new int[]{16843239, 2130903230, 2130903278};
    /**
     * Its only id is also the last one in switchStyleable.
     */
    public static int[] toolbarStyleable = new int[]{2130903417};
    /**
     * Position 3 here holds the same id as position 0 of progressStyleable.
     */
    public static int[] viewStyleable = new int[]{16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130903083, 2130903085, 2130903153, 2130903154, 2130903188, 2130903189, 2130903215, 2130903222, 2130903223, 2130903232, 2130903234, 2130903238, 2130903277, 2130903287, 2130903327, 2130903331, 2130903338, 2130903363, 2130903397, 2130903420};
}
