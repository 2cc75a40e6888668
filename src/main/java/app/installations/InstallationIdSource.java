package app.installations;

import com.google.firebase.installations.f_2;

import tasks.AsyncResult;

/**
 * Provides installation ID and auth token.
 */
public interface InstallationIdSource {
	/**
	 * Results arrive asynchronously through AsyncResult, never as direct values.
	 */
	AsyncResult<String> getId();
	/**
	 * When forceRefresh is true, a new token is requested instead of a cached one.
	 */
	AsyncResult<f_2> getToken(boolean forceRefresh);
}
