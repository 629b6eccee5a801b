package app.resource;

/**
 * Fields are static but not final, so they are not compile-time constants and cannot serve as
 * switch case labels.
 */
public abstract class ResourceIds {
    public static int attrId0 = 2130903119; //0x7f03004f attr
    public static int attrId1 = 2130903159; //0x7f030077 attr
    public static int attrId2 = 2130903181; //0x7f03008d attr
    public static int attrId3 = 2130903184; //0x7f030090 attr
    public static int attrId4 = 2130903293; //0x7f0300fd attr
    public static int attrId5 = 2130903300; //0x7f030104 attr
    public static int attrId6 = 2130903301; //0x7f030105 attr
    public static int attrId7 = 2130903325; //0x7f03011d attr
    public static int attrId8 = 2130903368; //0x7f030148 attr
    public static int attrId9 = 2130903369; //0x7f030149 attr
}
