package HTTPClient;

/**
 * The library's host name verifier. The agent only makes one and never asks it to verify a host
 * name, so nothing else is declared.
 */
public class StandardHostnameVerifier {
}
