package app.cydeno;

/**
 * ViewTags.setOwner reads this as its tag key.
 */
public abstract class ResourceIds {
    // Resource id used as the view tag key
    public static int backCallbackTag = 2131230975;
}
