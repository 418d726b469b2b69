package HTTPClient;

import HTTPClient.config.PropertyInitializer;

/**
 * Cookie handling. This copy of the library sends and keeps no cookies; it only holds the policy
 * handler it is given.
 */
public final class CookieModule {

    /**
     * The current policy handler, possibly null.
     */
    private static volatile CookiePolicyHandler cookieHandler;

    /**
     * Static members only, so this class cannot be instantiated.
     */
    private CookieModule() {
    }

    /**
     * @param handler the new policy handler, or null for none.
     * @return the previous policy handler.
     */
    public static CookiePolicyHandler setCookiePolicyHandler(final CookiePolicyHandler handler) {
        final CookiePolicyHandler old = cookieHandler;
        cookieHandler = handler;
        return old;
    }

    /**
     * Holder of this class's mutable static settings.
     */
    public static final class MutableStatics {
    }

    /**
     * Turns the cookie jar path into an absolute path; an empty value means none (null).
     */
    public static class PersistedCookiesPathPropertyInitializer implements PropertyInitializer {
    }
}
