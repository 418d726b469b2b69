package HTTPClient;

import HTTPClient.config.CommonPropertyInitializers;

/**
 * An HTTP cookie. This copy of the library keeps no cookies, so only the declarations used by
 * the configuration remain.
 */
public final class Cookie {

    /**
     * No cookies are made by this copy of the library.
     */
    private Cookie() {
    }

    /**
     * Reads the extended (non-standard) top-level domains, a comma separated list.
     */
    public static class CookiesExtendedTLDsPropertyInitializer
            extends CommonPropertyInitializers.SetReadOnlyStringList_fromDelimitedString {
    }
}
