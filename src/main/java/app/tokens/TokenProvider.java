package app.tokens;

import app.tasks.AsyncResult;

/**
 * Source of a string token, read directly or asynchronously.
 */
public interface TokenProvider {

    public interface TokenListener {

    }

    void addListener(TokenListener listener);

    AsyncResult<String> getTask();

    String getToken();

}
