package HTTPClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells whether a class can be loaded, without referencing it directly. The class is looked up
 * once, on first use, and the result is kept.
 */
public final class ClassDetector {

    private static final Logger LOGGER = HttpClientLoggerFactory.getLogger(ClassDetector.class.getName());

    private final String className;

    /**
     * Whether the lookup has been made; guarded by this detector.
     */
    private boolean resolved;

    /**
     * The loaded class, or null when it could not be loaded; guarded by this detector.
     */
    private Class<?> resolvedClass;

    /**
     * @param className the fully-qualified name of the class to detect.
     */
    public ClassDetector(final String className) {
        this.className = className;
    }

    /**
     * @return true when the class can be loaded.
     */
    public boolean isClassAvailable() {
        return null != getResolvedClass();
    }

    /**
     * @return the loaded class, or null when it is not available.
     */
    public synchronized Class<?> getResolvedClass() {
        if (!resolved) {
            try {
                resolvedClass = Class.forName(className);
            } catch (ClassNotFoundException | LinkageError e) {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "Class " + className + " is unavailable.", e);
                }
            }
            resolved = true;
        }
        return resolvedClass;
    }
}
