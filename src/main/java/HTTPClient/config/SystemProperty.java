package HTTPClient.config;

/**
 * A system property: its name, value type, default value and optional initializer. This copy of
 * the library only declares its properties; it reads no values.
 */
public class SystemProperty {

    private final String name;
    private final Class<?> type;
    private final Object dflt;
    private final PropertyInitializer initializer;

    /**
     * @param name the property name (a prefix for properties read from several names).
     * @param type the value type.
     * @param dflt the value when the property is unset or its value is unusable.
     * @param initializer turns the raw string into the value; null for Boolean, Integer and
     *        String values, which are parsed directly.
     * @param readOnce true when the value is to be read once and kept, false when on every call.
     */
    public SystemProperty(final String name, final Class<?> type, final Object dflt,
            final PropertyInitializer initializer, final boolean readOnce) {
        this.name = name;
        this.type = type;
        this.dflt = dflt;
        this.initializer = initializer;
    }
}
