package HTTPClient;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Checks that the server certificate was issued for the host name used: the name must be one of
 * the certificate's DNS or IP subject alternative names, where a leading "*." matches one label.
 */
public class StandardHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        try {
            final Certificate[] chain = session.getPeerCertificates();
            final Collection<List<?>> sans = ((X509Certificate) chain[0]).getSubjectAlternativeNames();
            final String host = hostname.toLowerCase(Locale.ROOT);
            for (List<?> san : null == sans ? java.util.Collections.<List<?>>emptyList() : sans) {
                final String name = String.valueOf(san.get(1)).toLowerCase(Locale.ROOT);
                if (host.equals(name) || (name.startsWith("*.") && host.indexOf('.') > 0
                        && host.substring(host.indexOf('.')).equals(name.substring(1)))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no certificate, or one that cannot be read: not verified
        }
        return false;
    }
}
