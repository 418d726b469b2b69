/* Stand-in for the host platform's server-support API (a plain replacement, not the real platform). */
package oracle.jrf;

public class ApplicationIdentifier {
    private final String displayName;

    public ApplicationIdentifier(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
