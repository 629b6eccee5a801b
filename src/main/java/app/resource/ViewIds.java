/*
 * Holds one view id as a mutable static int.
 */
package app.resource;

public abstract class ViewIds {
    public static int mainViewId = 2131230933; //0x7f0800d5 id
}
