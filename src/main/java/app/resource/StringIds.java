/*
 * Holds one string resource id as a mutable static int.
 */
package app.resource;

public abstract class StringIds {
    public static int mainStringId = 2131558586; //0x7f0d00ba string
}
