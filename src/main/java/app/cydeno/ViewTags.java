/*
 * Stores a BackCallbackOwner on a view under the backCallbackTag resource id, the key getTag needs
 * to read it back.
 */
package app.cydeno;

import android.view.View;

public abstract class ViewTags {
    public static final void setOwner(View view, BackCallbackOwner owner) {
        view.setTag(ResourceIds.backCallbackTag, owner);
    }
}
