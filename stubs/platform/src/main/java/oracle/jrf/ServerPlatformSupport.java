/* Stand-in for the host platform's server-support API (a plain replacement, not the real platform). */
package oracle.jrf;

public class ServerPlatformSupport {
    /** The application the calling code belongs to; this host runs one, named by the application.name setting. */
    public ApplicationIdentifier getApplicationIdentifier() {
        return new ApplicationIdentifier(System.getProperty("application.name"));
    }
}
