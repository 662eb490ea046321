/*
 * Contract for a named plugin that takes listeners and supplies its string payload asynchronously.
 */
package app.channel;

import com.google.android.gms.tasks.Task;

public interface PluginHandler {

    interface Listener {

    }

    String getName();
    void addListener(Listener listener);

    Task<String> getPayload();

}
