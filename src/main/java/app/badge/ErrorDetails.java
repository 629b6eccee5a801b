/*
 * Turns a throwable into a map of strings for Flutter error details: the outer exception's class
 * and message, the innermost cause's class and message, and the full stack trace.
 */
package app.badge;

import android.util.Log;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.sequences.SequencesKt;

public abstract class ErrorDetails {
    public static final Map buildErrorMap(Throwable error) {
        // Follows the cause chain down to the innermost throwable
        Throwable rootCause = SequencesKt.last(SequencesKt.generateSequence(error, ErrorDetails::unwrapCause));
        return MapsKt.mapOf(TuplesKt.to("exception", error.getClass().getName()), TuplesKt.to("message", error.getMessage() != null ? error.getMessage() : ""), TuplesKt.to("rootException", rootCause.getClass().getName()), TuplesKt.to("rootMessage", rootCause.getMessage() != null ? rootCause.getMessage() : ""), TuplesKt.to("stackTrace", Log.getStackTraceString(error)));
    }

    public static Throwable unwrapCause(Throwable error) {
        // Returning null ends the cause sequence.
        return error.getCause();
    }

    public static final Map toMap(Throwable error) {
        return buildErrorMap(error);
    }
}
