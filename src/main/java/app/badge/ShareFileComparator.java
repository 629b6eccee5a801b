/*
 * Sorts pending items oldest first by createdAtEpochMs; equal timestamps compare as zero, so the
 * stable Collections.sort keeps their existing order.
 */
package app.badge;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders pending shared-file imports by creation time.
 */
public final class ShareFileComparator implements Comparator<ShareFileHandler.PendingItem> {

    public final int compare(ShareFileHandler.PendingItem left, ShareFileHandler.PendingItem right) {
        return ComparisonsKt.compareValues(Long.valueOf(left.getCreatedAtEpochMs()), Long.valueOf(right.getCreatedAtEpochMs()));
    }
}
