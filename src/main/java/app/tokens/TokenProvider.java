/*
 * Provides a token directly, as a Task, and to registered listeners.
 */
package app.tokens;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {

    public interface TokenListener {

    }

    void addListener(TokenListener listener);

    Task<String> getTask();

    String getToken();

}
