package app.channel;

import y5.j_2;

/**
 * Exposes a name, listeners and a payload source.
 */
public interface PluginHandler {

    /**
     * Declares no methods, so implementations only register presence.
     */
    interface Listener {

    }

    String getName();
    void addListener(Listener listener);

    j_2<String> getPayload();

}
