package HTTPClient.config;

/**
 * Turns the raw string of a property into the property's value.
 */
public interface PropertyInitializer {

    /**
     * @param name the property name; for a prefix property, the prefix.
     * @param rawValue the raw string, or null when it is not set.
     * @return the value, or null to use the property's default.
     */
    Object initialize(String name, String rawValue);
}
