/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.context;

/** The ids of the request a thread is running: ECID and RID. */
public class ExecutionContext {
    private final String ecid;
    private final String rid;

    public ExecutionContext(String ecid, String rid) {
        this.ecid = ecid;
        this.rid = rid;
    }

    public String getECID() {
        return ecid;
    }

    public String getRIDasString() {
        return rid;
    }

    public String toString() {
        return "ECID=" + ecid + ",RID=" + rid;
    }
}
