/*
 * Hashes trimmed SQL text with MD5 and encodes part of the digest as a 13-character base-32
 * identifier.
 */
package zenteto;

import java.security.MessageDigest;

public class DbUtil {
	private static String alphabet = "0123456789abcdfghjkmnpqrstuvwxyz";

    public static String sqlText2sqlId(String sqlText) throws Exception {
        // Null, blank or single-character text yields "0" without hashing.
        if ((sqlText == null) || "".equals(sqlText.trim()) || (sqlText.trim().length() <= 1))
            return "0";
        else
            sqlText = sqlText.trim();

        byte[] buffer = (sqlText + '\0').getBytes("utf8");
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(buffer);

        long hh = 0;
        long ll = 0;

        // ll packs bytes 11, 10, 9 (24 bits) and hh packs bytes 8, 15, 14, 13, 12 (40 bits), so
        // neither overflows a long.
        ll = (ll * 256 + (digest[11] & 0xff)) * 256 + (digest[10] & 0xff);
        ll = ll * 256 + (digest[9] & 0xff);

        hh = hh * 256 + (digest[8] & 0xff);
        hh = (hh * 256 + (digest[15] & 0xff)) * 256 + (digest[14] & 0xff);
        hh = (hh * 256 + (digest[13] & 0xff)) * 256 + (digest[12] & 0xff);

        String retval = "";
        // Each pass prepends the digit for hh's lowest 5 bits, so 8 digits cover all 40 bits;
        // hh%32 = 5 picks alphabet index 5.
        for (int i = 1; i <= 8; i ++) {
            retval = alphabet.substring((int)(hh % 32), ((int)(hh % 32)) + 1) + retval;
            hh = hh / 32;
        }

        // Five digits from ll are prepended, so they end up left of hh's digits.
        for (int i = 9; i <= 13; i ++) {
            retval = alphabet.substring((int)(ll % 32), ((int)(ll % 32)) + 1) + retval;
            ll = ll / 32;
        }

        return retval;
    }
}
