package oracle.sysman.e2e.model.ad4j.remote;

/**
 * Helpers for the multipart messages exchanged with the manager.
 */
public class MultipartUtility {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex text of the bytes, two digits per byte. For example, {0x0f, (byte) 0xa0}
	 * gives "0fa0". Used for the checksum part, the hex of the data part's SHA-1 digest.
	 */
	public static String getHex(byte[] raw) {
		char[] hex = new char[raw.length * 2];
		for (int i = 0; i < raw.length; i++) {
			hex[2 * i] = HEX_DIGITS[(raw[i] >> 4) & 0x0f];
			hex[2 * i + 1] = HEX_DIGITS[raw[i] & 0x0f];
		}
		return new String(hex);
	}
}
