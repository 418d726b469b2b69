package HTTPClient.i18n;

/**
 * Marks the message bundles that hold the HTTPClient message ids ("J2EE HTTPC-nnnnn").
 */
public interface HTTPClientMessageID {
}
