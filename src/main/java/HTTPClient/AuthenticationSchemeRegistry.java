package HTTPClient;

import HTTPClient.config.CommonCollectionWrappers;
import HTTPClient.config.PropertyInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
     * ("Basic") and class name, sorted by scheme name. No such property gives null.
     */
    public static class PropertyInitializer_AuthenticationSchemes implements PropertyInitializer {
        @Override
        public Object initialize(final String name, final String rawValue) {
            final Map<String, String> schemes = new TreeMap<String, String>();
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith(name) && key.length() > name.length()) {
                    schemes.put(key.substring(name.length()), System.getProperty(key).trim());
                }
            }
            if (schemes.isEmpty()) {
                return null;
            }
            final List<NVPair> pairs = new ArrayList<NVPair>();
            for (Map.Entry<String, String> scheme : schemes.entrySet()) {
                pairs.add(new NVPair(scheme.getKey(), scheme.getValue()));
            }
            return new CommonCollectionWrappers.List_NVPair(pairs);
        }
    }
}
