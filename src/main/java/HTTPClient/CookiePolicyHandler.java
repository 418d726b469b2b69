package HTTPClient;

/**
 * Decides which cookies are accepted.
 */
public interface CookiePolicyHandler {

    /**
     * @param cookie the cookie a server set.
     * @return true to accept it.
     */
    boolean acceptCookie(Cookie cookie);
}
