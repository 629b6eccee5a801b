/*
 * Holds how one command's reply is handled: how an incoming frame is matched to the command,
 * validated and folded into an accumulated result, along with the timeouts, the queue priority and
 * an optional delay after writing. The plain constructor checks the required fields. The mask
 * constructor fills in defaults for bits that are set, while copyDefault keeps the source's value
 * for bits that are set, so the same bit means opposite things in the two. copy and copyDefault
 * always build a new instance and leave the original unchanged. equals, hashCode and toString
 * cover all nine fields.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Request {
    /**
     * Receives the list gathered so far and the new chunk, and returns the next list; the default
     * appends the chunk.
     */
    public final Function2 accumulator;
    public final CompletionPolicy completionPolicy;
    public final Function1 notificationMatcher;
    /**
     * Null means no delay is set; bit 256 of the mask constructor also yields null.
     */
    public final Long postWriteDelayMs;
    public final Priority priority;
    /**
     * Decides whether an incoming frame belongs to this command; the mask constructor has no
     * default for it.
     */
    public final Function1 responseMatcher;
    /**
     * Returns a ResponseValidity for a reply; the default marks every non-null reply VALID.
     */
    public final Function1 responseValidator;
    public final CommandTimeouts timeouts;
    /**
     * Nullable; bit 16 of the mask constructor sets it to null.
     */
    public final Function1 isTerminalChunk;

    /**
     * notificationMatcher, isTerminalChunk and postWriteDelayMs may be null; any other null
     * argument throws NullPointerException.
     */
    public Request(CompletionPolicy completionPolicy, Function1 responseMatcher, Function1 responseValidator, Function1 notificationMatcher, Function1 isTerminalChunk, Function2 accumulator, CommandTimeouts timeouts, Priority priority, Long postWriteDelayMs) {
        completionPolicy.getClass();
        responseMatcher.getClass();
        responseValidator.getClass();
        accumulator.getClass();
        timeouts.getClass();
        priority.getClass();
        this.completionPolicy = completionPolicy;
        this.responseMatcher = responseMatcher;
        this.responseValidator = responseValidator;
        this.notificationMatcher = notificationMatcher;
        this.isTerminalChunk = isTerminalChunk;
        this.accumulator = accumulator;
        this.timeouts = timeouts;
        this.priority = priority;
        this.postWriteDelayMs = postWriteDelayMs;
    }

    // Uses default values for the parameters whose bits are set in mask.
    public Request(CompletionPolicy completionPolicy, Function1 responseMatcher, Function1 responseValidator, Function1 notificationMatcher, Function1 isTerminalChunk, Function2 accumulator, CommandTimeouts timeouts, Priority priority, Long postWriteDelayMs, int mask, DefaultConstructorMarker constructorMarker) {
        // Mask bits map to arguments: 4 validator, 8 notificationMatcher, 16 isTerminalChunk, 32
        // accumulator, 64 timeouts, 128 priority (NORMAL), 256 delay. Bits 1 and 2 are never
        // defaulted, so completionPolicy and responseMatcher must always be supplied.
        this(completionPolicy, responseMatcher, (mask & 4) != 0 ? (response -> validateResponse((byte[]) response)) : responseValidator, (mask & 8) != 0 ? null : notificationMatcher, (mask & 16) != 0 ? null : isTerminalChunk, (mask & 32) != 0 ? ((chunks, chunk) -> accumulateChunks((List) chunks, (byte[]) chunk)) : accumulator, (mask & 64) != 0 ? new CommandTimeouts(0L, 0L, 0L, 0L, 0L, 31, null) : timeouts, (mask & 128) != 0 ? Priority.NORMAL : priority, (mask & 256) != 0 ? null : postWriteDelayMs);
    }

    /**
     * Default validator: any non-null array, even an empty one, is VALID, and a null array throws
     * NullPointerException from getClass.
     */
    public static ResponseValidity validateResponse(byte[] response) {
        response.getClass();
        return ResponseValidity.VALID;
    }

    /**
     * Default accumulator: CollectionsKt.plus returns a new list with chunk at the end, so a list
     * of two arrays gives a three-element list and the argument list is left unchanged. A null
     * list or chunk throws.
     */
    public static List accumulateChunks(List list, byte[] chunk) {
        list.getClass();
        chunk.getClass();
        return CollectionsKt.plus(list, chunk);
    }

    public final CompletionPolicy getCompletionPolicy() {
        return completionPolicy;
    }

    public final Function1 getResponseMatcher() {
        return responseMatcher;
    }

    public final Function1 getResponseValidator() {
        return responseValidator;
    }

    public final Function1 getIsTerminalChunk() {
        return isTerminalChunk;
    }

    public final Function2 getAccumulator() {
        return accumulator;
    }

    public final CommandTimeouts getTimeouts() {
        return timeouts;
    }

    public final Priority getPriority() {
        return priority;
    }

    public final Long getPostWriteDelayMs() {
        return postWriteDelayMs;
    }

    /**
     * Repeats the constructor's null checks so that a bad argument fails before construction, and
     * always returns a fresh instance.
     */
    public final Request copy(CompletionPolicy completionPolicy, Function1 responseMatcher, Function1 responseValidator, Function1 notificationMatcher, Function1 isTerminalChunk, Function2 accumulator, CommandTimeouts timeouts, Priority priority, Long postWriteDelayMs) {
        completionPolicy.getClass();
        responseMatcher.getClass();
        responseValidator.getClass();
        accumulator.getClass();
        timeouts.getClass();
        priority.getClass();
        return new Request(completionPolicy, responseMatcher, responseValidator, notificationMatcher, isTerminalChunk, accumulator, timeouts, priority, postWriteDelayMs);
    }

    /**
     * A set bit keeps the field from commandPolicy and a clear bit takes the argument. Example:
     * mask 511 sets all nine bits and returns a Request equal to commandPolicy, while mask 0 takes
     * every field from the arguments.
     */
    public static Request copyDefault(Request commandPolicy, CompletionPolicy completionPolicy, Function1 responseMatcher, Function1 responseValidator, Function1 notificationMatcher, Function1 isTerminalChunk, Function2 accumulator, CommandTimeouts timeouts, Priority priority, Long postWriteDelayMs, int mask, Object constructorMarker) {
        CompletionPolicy newCompletionPolicy = (mask & 1) != 0 ? commandPolicy.completionPolicy : completionPolicy;
        Function1 newResponseMatcher = (mask & 2) != 0 ? commandPolicy.responseMatcher : responseMatcher;
        Function1 newResponseValidator = (mask & 4) != 0 ? commandPolicy.responseValidator : responseValidator;
        Function1 newNotificationMatcher = (mask & 8) != 0 ? commandPolicy.notificationMatcher : notificationMatcher;
        Function1 newIsTerminalChunk = (mask & 16) != 0 ? commandPolicy.isTerminalChunk : isTerminalChunk;
        Function2 newAccumulator = (mask & 32) != 0 ? commandPolicy.accumulator : accumulator;
        CommandTimeouts newTimeouts = (mask & 64) != 0 ? commandPolicy.timeouts : timeouts;
        // Priority (bit 128) and post-write delay (bit 256) follow the same rule inline.
        return commandPolicy.copy(newCompletionPolicy, newResponseMatcher, newResponseValidator, newNotificationMatcher, newIsTerminalChunk, newAccumulator, newTimeouts, (mask & 128) != 0 ? commandPolicy.priority : priority, (mask & 256) != 0 ? commandPolicy.postWriteDelayMs : postWriteDelayMs);
    }

    @Override // java.lang.Object
    public String toString() {
        // The text starts with CommandPolicy rather than the class name; function fields print
        // through their own toString.
        return "CommandPolicy(completionPolicy=" + this.completionPolicy + ", responseMatcher=" + this.responseMatcher + ", responseValidator=" + this.responseValidator + ", notificationMatcher=" + this.notificationMatcher + ", isTerminalChunk=" + this.isTerminalChunk + ", accumulator=" + this.accumulator + ", timeouts=" + this.timeouts + ", priority=" + this.priority + ", postWriteDelayMs=" + this.postWriteDelayMs + ")";
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Combines the fields in constructor-parameter order with multiplier 31. A null
        // notificationMatcher, isTerminalChunk or postWriteDelayMs counts as 0, which keeps the
        // hash in step with equals.
        int result = ((((this.completionPolicy.hashCode() * 31) + this.responseMatcher.hashCode()) * 31) + this.responseValidator.hashCode()) * 31;
        result = (result + (this.notificationMatcher == null ? 0 : this.notificationMatcher.hashCode())) * 31;
        result = (((((((result + (this.isTerminalChunk == null ? 0 : this.isTerminalChunk.hashCode())) * 31) + this.accumulator.hashCode()) * 31) + this.timeouts.hashCode()) * 31) + this.priority.hashCode()) * 31;
        return result + (this.postWriteDelayMs != null ? this.postWriteDelayMs.hashCode() : 0);
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Request)) {
            return false;
        }
        Request commandPolicy = (Request) other;
        // Enums compare by identity; all other fields go through Intrinsics.areEqual.
        if (this.completionPolicy != commandPolicy.completionPolicy) {
            return false;
        }
        // Function fields go through their own equals. Java lambdas keep Object's identity
        // equality, so two Requests built with separately created lambdas compare unequal even
        // when the lambdas do the same work.
        if (!Intrinsics.areEqual(this.responseMatcher, commandPolicy.responseMatcher)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.responseValidator, commandPolicy.responseValidator)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.notificationMatcher, commandPolicy.notificationMatcher)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.isTerminalChunk, commandPolicy.isTerminalChunk)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.accumulator, commandPolicy.accumulator)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.timeouts, commandPolicy.timeouts)) {
            return false;
        }
        if (this.priority != commandPolicy.priority) {
            return false;
        }
        return Intrinsics.areEqual(this.postWriteDelayMs, commandPolicy.postWriteDelayMs);
    }
}
