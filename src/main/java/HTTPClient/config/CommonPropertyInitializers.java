package HTTPClient.config;

/**
 * Initializers shared by several properties.
 */
public final class CommonPropertyInitializers {

    /**
     * Holder of nested classes only, so it cannot be instantiated.
     */
    private CommonPropertyInitializers() {
    }

    /**
     * Keeps the raw string, except that an empty or blank one becomes null.
     */
    public static class SetNull_ifEmptyString implements PropertyInitializer {
    }

    /**
     * Splits a comma separated string into a read-only {@link CommonCollectionWrappers.List_String}
     * of its trimmed, non-empty items.
     */
    public static class SetReadOnlyStringList_fromDelimitedString implements PropertyInitializer {
    }

    /**
     * Makes a new instance of a class with its public no-argument constructor.
     */
    public static class NewInstance implements PropertyInitializer {

        /**
         * @param instanceClass the class to instantiate.
         */
        public NewInstance(final Class<?> instanceClass) {
        }
    }
}
