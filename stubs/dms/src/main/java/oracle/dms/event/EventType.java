/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

/** A kind of event: a source type with an action. */
public class EventType {
    private EventType() {
    }

    /** One kind per source type and action. */
    public static EventType[] getEventTypesForSourceTypes(EventSourceType[] sourceTypes) {
        EventType[] types = new EventType[sourceTypes.length * EventActionType.values().length];
        for (int i = 0; i < types.length; i++) {
            types[i] = new EventType();
        }
        return types;
    }
}
