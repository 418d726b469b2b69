package HTTPClient.config;

import HTTPClient.NVPair;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Read-only lists with a named class for each element type, so that a property's value type can
 * name a list of a given element type.
 */
public final class CommonCollectionWrappers {

    /**
     * Holder of nested classes only, so it cannot be instantiated.
     */
    private CommonCollectionWrappers() {
    }

    /**
     * A read-only copy of a collection.
     * @param <E> the element type.
     */
    public static class ReadOnlyList<E> extends AbstractList<E> {

        private final List<E> items;

        /**
         * @param items the elements, copied.
         */
        public ReadOnlyList(final Collection<? extends E> items) {
            this.items = new ArrayList<E>(items);
        }

        @Override
        public E get(final int index) {
            return items.get(index);
        }

        @Override
        public int size() {
            return items.size();
        }
    }

    /**
     * A read-only list of strings.
     */
    public static final class List_String extends ReadOnlyList<String> {
        public List_String(final Collection<String> items) {
            super(items);
        }
    }

    /**
     * A read-only list of name/value pairs.
     */
    public static final class List_NVPair extends ReadOnlyList<NVPair> {
        public List_NVPair(final Collection<NVPair> items) {
            super(items);
        }
    }
}
