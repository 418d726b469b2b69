/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

public class EventSystem {
    private static final EventConfigManager configManager = new EventConfigManager();

    public static EventConfigManager getEventConfigManager() {
        return configManager;
    }

    /** Hands an event of the host to the destinations that want it. */
    public static void fire(Event event) {
        configManager.deliver(event);
    }
}
