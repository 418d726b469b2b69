/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

public interface Destination {
    void handleEvent(Event event);

    String getId();

    void destroy();
}
