/* Stand-in for the host platform's server-support API (a plain replacement, not the real platform). */
package oracle.jrf;

public class ServerPlatformSupportFactory {
    private static final ServerPlatformSupport instance = new ServerPlatformSupport();

    public static ServerPlatformSupport getInstance() {
        return instance;
    }
}
