package HTTPClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Checks that the server certificate was issued for the host name used, as RFC 2818 says: an IP
 * address must be one of the certificate's IP subject alternative names; a host name must match
 * one of its DNS subject alternative names or, when it has none, the most specific common name
 * (CN) of its subject. A "*" is allowed as the whole leftmost label of a name, and matches
 * exactly one label.
 */
public class StandardHostnameVerifier implements HostnameVerifier {

    private static final Logger LOGGER = HttpClientLoggerFactory.getLogger(StandardHostnameVerifier.class.getName());

    /** Subject alternative name type of a DNS name. */
    private static final int SAN_DNS = 2;

    /** Subject alternative name type of an IP address. */
    private static final int SAN_IP = 7;

    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        try {
            final Certificate[] chain = session.getPeerCertificates();
            if (chain.length > 0 && chain[0] instanceof X509Certificate) {
                return verify(hostname, (X509Certificate) chain[0]);
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Unable to verify host name " + hostname + ".", e);
            }
        }
        return false;
    }

    private static boolean verify(final String hostname, final X509Certificate cert) throws CertificateParsingException {
        String host = hostname.toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        final boolean ipAddress = host.indexOf(':') >= 0 || host.matches("[0-9.]+");
        final List<String> names = new ArrayList<String>();
        final Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (null != sans) {
            for (List<?> san : sans) {
                if (((Integer) san.get(0)) == (ipAddress ? SAN_IP : SAN_DNS)) {
                    names.add((String) san.get(1));
                }
            }
        }
        if (ipAddress) {
            for (String name : names) {
                if (sameAddress(host, name)) {
                    return true;
                }
            }
            return false;
        }
        if (names.isEmpty()) {
            final String cn = mostSpecificCN(cert);
            if (null != cn) {
                names.add(cn);
            }
        }
        for (String name : names) {
            if (matchesName(host, name.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two IP address literals, so that different spellings of one IPv6 address match.
     * Both are literals, so no name is looked up.
     */
    private static boolean sameAddress(final String host, final String name) {
        try {
            return InetAddress.getByName(host).equals(InetAddress.getByName(name));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static boolean matchesName(final String host, final String name) {
        final String h = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        final String n = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (n.startsWith("*.")) {
            final int dot = h.indexOf('.');
            // the wildcard stands for one non-empty label, and the rest must have a dot of its own
            return dot > 0 && n.indexOf('.', 2) > 0 && h.substring(dot + 1).equals(n.substring(2));
        }
        return h.equals(n);
    }

    /**
     * @return the leftmost CN of the subject, or null.
     */
    private static String mostSpecificCN(final X509Certificate cert) {
        try {
            final List<Rdn> rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
            // LdapName lists the RDNs from right to left, so the leftmost CN is found last
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("CN".equalsIgnoreCase(rdns.get(i).getType())) {
                    return rdns.get(i).getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            LOGGER.log(Level.FINE, "Unparsable certificate subject.", e);
        }
        return null;
    }
}
