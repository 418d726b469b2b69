package HTTPClient;

import HTTPClient.config.PropertyInitializer;

/**
 * Registry of authentication schemes. Only the configuration reader is declared here.
 */
public final class AuthenticationSchemeRegistry {

    /**
     * Nothing creates instances.
     */
    private AuthenticationSchemeRegistry() {
    }

    /**
     * Reads every system property named with the property's name as prefix, for example
     * "HTTPClient.authenticationScheme.Basic=com.example.BasicScheme", into a pair of scheme name
     * ("Basic") and class name.
     */
    public static class PropertyInitializer_AuthenticationSchemes implements PropertyInitializer {
    }
}
