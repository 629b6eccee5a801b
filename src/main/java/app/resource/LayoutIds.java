/*
 * Holds one layout resource id as a mutable static int.
 */
package app.resource;

public abstract class LayoutIds {
    public static int mainLayoutId = 2131427385; //0x7f0b0039 layout
}
