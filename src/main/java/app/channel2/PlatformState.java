package app.channel2;

import fa.v_2;
import fa.x_2;

import l9.w_2;

/**
 * Shared static state that every caller reads through getState.
 */
public final class PlatformState {
    public static final v_2<w_2> getState() {
        return state;
    }

    private static final v_2<w_2> state;

    static {
        // Built once when the class loads.
        state = x_2.b(null, 1, null);
    }
}
