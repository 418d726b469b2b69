package HTTPClient.config;

/**
 * Notified when a configuration context is removed.
 */
public interface ContextRemovalListener {

    /**
     * @param contextId the id of the removed context.
     */
    void contextRemoved(String contextId);
}
