/*
 * Eleven attribute ids of one styleable, plus zero-based positions into that array: indexC (8)
 * picks the ninth id and indexE (10) the last.
 */
package app.res.attr;

/**
 * Attribute ids of a styleable, with indices into that array.
 */
public abstract class AttrIdTable {

    public static int indexC = 0x8;

    public static int indexD = 0x9;

    public static int indexE = 0xa;

    /**
     * Never assigned here, so it holds 0.
     */
    public static int unsetIndex;

    public static int[] styleableAttrIds = {
            16842948,
            16842993,
            2130903193,
            2130903194,
            2130903195,
            2130903196,
            2130903197,
            2130903239,
            2130903314,
            2130903339,
            2130903352
    };
}
