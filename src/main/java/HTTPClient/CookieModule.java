package HTTPClient;

import HTTPClient.config.PropertyInitializer;

/**
 * Cookie handling. This copy of the library sends and keeps no cookies, so it needs no policy
 * handler either.
 */
public final class CookieModule {

    /**
     * Static members only, so this class cannot be instantiated.
     */
    private CookieModule() {
    }

    /**
     * No cookies are kept, so the handler is not used.
     * @param handler the new policy handler, or null for none.
     */
    public static void setCookiePolicyHandler(final CookiePolicyHandler handler) {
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
