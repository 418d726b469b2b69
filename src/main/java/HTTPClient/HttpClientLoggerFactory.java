package HTTPClient;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of this library.
 */
public final class HttpClientLoggerFactory {

    /**
     * Static members only, so this class cannot be instantiated.
     */
    private HttpClientLoggerFactory() {
    }

    /**
     * @param name the logger name, usually the calling class's name.
     * @return the logger of that name.
     */
    public static Logger getLogger(final String name) {
        return Logger.getLogger(name);
    }
}
