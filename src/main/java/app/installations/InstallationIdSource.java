package app.installations;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

/**
 * Provides installation ID and auth token.
 */
public interface InstallationIdSource {
	/**
	 * Results arrive asynchronously through AsyncResult, never as direct values.
	 */
	Task<String> getId();
	/**
	 * When forceRefresh is true, a new token is requested instead of a cached one.
	 */
	Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
