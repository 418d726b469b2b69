package HTTPClient.i18n;

import java.util.ListResourceBundle;

/**
 * Base of the message bundles of this library: each subclass supplies its key/pattern table.
 */
public abstract class MessageBundleBase extends ListResourceBundle {
}
