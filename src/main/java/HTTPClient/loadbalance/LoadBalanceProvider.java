package HTTPClient.loadbalance;

/**
 * Spreads requests over the endpoints of a server cluster. Only the type of the method is declared
 * in this copy of the library.
 */
public interface LoadBalanceProvider {

    /**
     * How the next endpoint is chosen.
     */
    enum LoadBalanceMethod {
    }
}
