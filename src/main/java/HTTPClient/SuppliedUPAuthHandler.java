package HTTPClient;

/**
 * Not used by this copy of the library; only its mutable statics holder is declared, for the
 * configuration.
 */
public final class SuppliedUPAuthHandler {

    /**
     * Nothing creates instances.
     */
    private SuppliedUPAuthHandler() {
    }

    /**
     * Holder of this class's mutable static settings.
     */
    public static final class MutableStatics {
    }
}
