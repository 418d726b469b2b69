package HTTPClient.config;

import HTTPClient.HttpClientLoggerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A system property: its name, value type, default value and optional initializer.
 */
public class SystemProperty {

    private static final Logger LOGGER = HttpClientLoggerFactory.getLogger(SystemProperty.class.getName());

    private final String name;
    private final Class<?> type;
    private final Object dflt;
    private final PropertyInitializer initializer;
    private final boolean readOnce;

    /**
     * Whether {@link #value} holds the value read once; guarded by this property.
     */
    private boolean valueRead;
    private Object value;

    /**
     * @param name the property name (a prefix for properties read from several names).
     * @param type the value type.
     * @param dflt the value when the property is unset or its value is unusable.
     * @param initializer turns the raw string into the value; null for Boolean, Integer and
     *        String values, which are parsed directly.
     * @param readOnce true to read the value once and keep it, false to read it on every call.
     */
    public SystemProperty(final String name, final Class<?> type, final Object dflt,
            final PropertyInitializer initializer, final boolean readOnce) {
        this.name = name;
        this.type = type;
        this.dflt = dflt;
        this.initializer = initializer;
        this.readOnce = readOnce;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the current value, or the default when the property is unset or unusable.
     */
    public Object getValue() {
        if (!readOnce) {
            return readValue();
        }
        synchronized (this) {
            if (!valueRead) {
                value = readValue();
                valueRead = true;
            }
            return value;
        }
    }

    /**
     * @return the raw string of the property, or null when it is unset.
     */
    protected String readRaw() {
        return System.getProperty(name);
    }

    private Object readValue() {
        final String raw = readRaw();
        Object result = null;
        try {
            if (null != initializer) {
                result = initializer.initialize(name, raw);
            } else if (null != raw) {
                if (Boolean.class == type) {
                    result = Boolean.valueOf(raw.trim());
                } else if (Integer.class == type) {
                    result = Integer.valueOf(raw.trim());
                } else {
                    result = raw;
                }
            }
        } catch (RuntimeException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Using the default of property " + name + " in place of \"" + raw + "\".", e);
            }
        }
        return type.cast(null == result ? dflt : result);
    }
}
