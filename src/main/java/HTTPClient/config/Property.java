package HTTPClient.config;

/**
 * A mutable static property. It is not read from the system properties: its value is made by its
 * initializer, or is its default.
 */
public class Property extends SystemProperty {

    /**
     * @see SystemProperty#SystemProperty(String, Class, Object, PropertyInitializer, boolean)
     */
    public Property(final String name, final Class<?> type, final Object dflt,
            final PropertyInitializer initializer, final boolean readOnce) {
        super(name, type, dflt, initializer, readOnce);
    }
}
