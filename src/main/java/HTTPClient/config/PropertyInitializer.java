package HTTPClient.config;

/**
 * Marks the classes that turn the raw string of a property into the property's value.
 */
public interface PropertyInitializer {
}
