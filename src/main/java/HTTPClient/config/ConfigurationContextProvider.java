package HTTPClient.config;

/**
 * Provides the id of the configuration context (for example the application) the caller runs in.
 */
public interface ConfigurationContextProvider {

    /**
     * @return the current context id, or null when it cannot be told.
     */
    String getContextId();

    /**
     * @return true when this provider can be used in this runtime.
     */
    boolean isAvailable();

    /**
     * @param listener notified when the current context is removed.
     */
    void registerContextRemovalListener(ContextRemovalListener listener);
}
