package app.channel2;

import l9.w_2;

/**
 * Implementations here answer through result and return w_2.a.
 */
public interface MethodHandler {
    Object handleCall(y8.j_2 call, y8.k_2.d_2 result, o9.d_2<? super w_2> continuation);

    String getChannelName();
}
