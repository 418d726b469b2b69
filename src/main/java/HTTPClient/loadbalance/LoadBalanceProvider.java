package HTTPClient.loadbalance;

/**
 * Spreads requests over the endpoints of a server cluster. Only the method names are declared
 * in this copy of the library.
 */
public interface LoadBalanceProvider {

    /**
     * How the next endpoint is chosen.
     */
    enum LoadBalanceMethod {
        /** Each endpoint in turn. */
        ROUND_ROBIN,
        /** An endpoint at random. */
        RANDOM
    }
}
