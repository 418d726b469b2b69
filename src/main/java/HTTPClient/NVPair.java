package HTTPClient;

/**
 * An immutable name/value pair, such as a request header.
 */
public final class NVPair {

    private final String name;
    private final String value;

    /**
     * @param name the name.
     * @param value the value.
     */
    public NVPair(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
