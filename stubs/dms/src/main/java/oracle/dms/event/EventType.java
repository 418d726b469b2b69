/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

/** A kind of event: a source type with an action. */
public class EventType {
    private final EventSourceType sourceType;
    private final EventActionType actionType;

    private EventType(EventSourceType sourceType, EventActionType actionType) {
        this.sourceType = sourceType;
        this.actionType = actionType;
    }

    public static EventType[] getEventTypesForSourceTypes(EventSourceType[] sourceTypes) {
        EventActionType[] actions = EventActionType.values();
        EventType[] types = new EventType[sourceTypes.length * actions.length];
        int i = 0;
        for (EventSourceType sourceType : sourceTypes) {
            for (EventActionType actionType : actions) {
                types[i++] = new EventType(sourceType, actionType);
            }
        }
        return types;
    }

    public String toString() {
        return sourceType + "_" + actionType;
    }
}
