package HTTPClient.loadbalance;

import HTTPClient.HttpClientLoggerFactory;
import HTTPClient.NVPair;
import HTTPClient.config.CommonCollectionWrappers;
import HTTPClient.config.PropertyInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link LoadBalanceProvider} configured by system properties. Only the configuration readers
 * are declared in this copy of the library.
 */
public final class PropertyLoadBalanceProvider implements LoadBalanceProvider {

    private static final Logger LOGGER = HttpClientLoggerFactory.getLogger(PropertyLoadBalanceProvider.class.getName());

    /**
     * Nothing creates instances.
     */
    private PropertyLoadBalanceProvider() {
    }

    /**
     * A read-only list of endpoints, each a pair of cluster name and "host:port".
     */
    public static final class List_LoadBalanceEndpoint extends CommonCollectionWrappers.ReadOnlyList<NVPair> {
        public List_LoadBalanceEndpoint(final Collection<NVPair> endpoints) {
            super(endpoints);
        }
    }

    /**
     * Reads a {@link LoadBalanceMethod} by its name, in any case; an unset, empty or unknown name
     * gives null.
     */
    public static class PropertyInitializer_DefaultLoadBalanceMethod implements PropertyInitializer {
        @Override
        public Object initialize(final String name, final String rawValue) {
            if (null == rawValue || rawValue.trim().isEmpty()) {
                return null;
            }
            try {
                return LoadBalanceMethod.valueOf(rawValue.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.WARNING, "Unknown load balance method \"{0}\" in {1}.", new Object[]{rawValue, name});
                return null;
            }
        }
    }

    /**
     * Reads every system property named with the property's name as prefix, for example
     * "HTTPClient.loadbalance.serverCluster.east=h1:80,h2:80", into endpoints of cluster "east",
     * clusters in name order. No such property gives null.
     */
    public static class PropertyInitializer_LoadBalanceServerClusters implements PropertyInitializer {
        @Override
        public Object initialize(final String name, final String rawValue) {
            final List<NVPair> endpoints = new ArrayList<NVPair>();
            for (String key : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
                if (key.startsWith(name) && key.length() > name.length()) {
                    for (String endpoint : System.getProperty(key).split(",")) {
                        if (!endpoint.trim().isEmpty()) {
                            endpoints.add(new NVPair(key.substring(name.length()), endpoint.trim()));
                        }
                    }
                }
            }
            return endpoints.isEmpty() ? null : new List_LoadBalanceEndpoint(endpoints);
        }
    }
}
