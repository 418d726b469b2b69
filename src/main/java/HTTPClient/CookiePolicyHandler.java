package HTTPClient;

/**
 * Decides which cookies are accepted. This copy of the library keeps no cookies, so only the type
 * is declared.
 */
public interface CookiePolicyHandler {
}
