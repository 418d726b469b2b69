/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

public interface Filter {
    boolean applyFilter(Event event);

    String getId();
}
