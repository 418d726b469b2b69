package HTTPClient.config;

import java.util.ArrayList;
import java.util.List;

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
        @Override
        public Object initialize(final String name, final String rawValue) {
            return null == rawValue || rawValue.trim().isEmpty() ? null : rawValue;
        }
    }

    /**
     * Splits a comma separated string into a read-only {@link CommonCollectionWrappers.List_String}
     * of its trimmed, non-empty items. An unset string gives null.
     */
    public static class SetReadOnlyStringList_fromDelimitedString implements PropertyInitializer {
        @Override
        public Object initialize(final String name, final String rawValue) {
            return null == rawValue ? null : readOnlyList(rawValue, ",");
        }
    }

    /**
     * The trimmed, non-empty items of a string split at the given regular expression, as a
     * read-only {@link CommonCollectionWrappers.List_String}.
     */
    public static CommonCollectionWrappers.List_String readOnlyList(final String value, final String delimiter) {
        final List<String> items = new ArrayList<String>();
        for (String item : value.split(delimiter)) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return new CommonCollectionWrappers.List_String(items);
    }

    /**
     * Makes a new instance of a class with its public no-argument constructor; the raw string is
     * not used.
     */
    public static class NewInstance implements PropertyInitializer {

        private final Class<?> instanceClass;

        /**
         * @param instanceClass the class to instantiate.
         */
        public NewInstance(final Class<?> instanceClass) {
            if (null == instanceClass) {
                throw new IllegalArgumentException("Non-null instanceClass expected.");
            }
            this.instanceClass = instanceClass;
        }

        @Override
        public Object initialize(final String name, final String rawValue) {
            try {
                return instanceClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to instantiate " + instanceClass.getName() + ".", e);
            }
        }
    }
}
