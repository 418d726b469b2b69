package HTTPClient.loadbalance;

import HTTPClient.config.PropertyInitializer;

/**
 * A {@link LoadBalanceProvider} configured by system properties. Only the configuration readers
 * are declared in this copy of the library.
 */
public final class PropertyLoadBalanceProvider implements LoadBalanceProvider {

    /**
     * Nothing creates instances.
     */
    private PropertyLoadBalanceProvider() {
    }

    /**
     * A read-only list of endpoints, each a pair of cluster name and "host:port".
     */
    public static final class List_LoadBalanceEndpoint {
    }

    /**
     * Reads a {@link LoadBalanceMethod} by its name, in any case.
     */
    public static class PropertyInitializer_DefaultLoadBalanceMethod implements PropertyInitializer {
    }

    /**
     * Reads every system property named with the property's name as prefix, for example
     * "HTTPClient.loadbalance.serverCluster.east=h1:80,h2:80", into endpoints of cluster "east".
     */
    public static class PropertyInitializer_LoadBalanceServerClusters implements PropertyInitializer {
    }
}
