package HTTPClient.config;

/**
 * A named class for each list element type, so that a property's value type can name a list of a
 * given element type.
 */
public final class CommonCollectionWrappers {

    /**
     * Holder of nested classes only, so it cannot be instantiated.
     */
    private CommonCollectionWrappers() {
    }

    /**
     * A read-only list of strings.
     */
    public static final class List_String {
    }

    /**
     * A read-only list of name/value pairs.
     */
    public static final class List_NVPair {
    }
}
