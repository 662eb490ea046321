package app.channel2;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

/**
 * Shared static state that callers read through state, or getState from Java.
 */
public final class PlatformState {
    public static final CompletableDeferred<Unit> getState() {
        return state;
    }

    // Built once when the class loads.
    public static final CompletableDeferred<Unit> state = CompletableDeferredKt.CompletableDeferred((Job) null);
}
