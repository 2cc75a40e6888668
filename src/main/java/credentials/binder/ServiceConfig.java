package credentials.binder;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Makes the log session id that the credentials client sends with its options.
 */
final class ServiceConfig {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ServiceConfig() {
    }

    /**
     * A fresh id: 16 random bytes, URL-safe Base64 without padding or line breaks.
     */
    static String create() {
        // 16 bytes encode to 22 characters once padding is dropped.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // The URL-safe alphabet uses - and _ in place of + and /, so the id can be sent without
        // escaping.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
