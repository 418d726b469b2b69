/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

import oracle.dms.context.ExecutionContext;

public class Event {
    private final EventSourceType sourceType;
    private final EventActionType actionType;
    private final ExecutionContext context;
    private final Object source;
    private final long time = System.currentTimeMillis();

    public Event(EventSourceType sourceType, EventActionType actionType, ExecutionContext context, Object source) {
        this.sourceType = sourceType;
        this.actionType = actionType;
        this.context = context;
        this.source = source;
    }

    public EventSourceType getSourceType() {
        return sourceType;
    }

    public EventActionType getActionType() {
        return actionType;
    }

    public ExecutionContext getExecutionContext() {
        return context;
    }

    public Object getSource() {
        return source;
    }

    public long getTime() {
        return time;
    }

    public String toString() {
        return sourceType + " " + actionType + " " + context;
    }
}
