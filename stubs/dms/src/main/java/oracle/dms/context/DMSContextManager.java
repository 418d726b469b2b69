/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dms.event.Event;
import oracle.dms.event.EventActionType;
import oracle.dms.event.EventSourceType;
import oracle.dms.event.EventSystem;

/** Holds the execution context of each thread that is inside a request. */
public class DMSContextManager {
    private static final Map<Long, ExecutionContext> contexts = new ConcurrentHashMap<Long, ExecutionContext>();

    public static ExecutionContext getContext(long threadId) {
        return contexts.get(threadId);
    }

    /** The host starts a request on the current thread: a new context, then the START events. */
    public static ExecutionContext startRequest(Object request) {
        ExecutionContext ctx = new ExecutionContext(UUID.randomUUID().toString().replace("-", ""), "0");
        contexts.put(Thread.currentThread().getId(), ctx);
        EventSystem.fire(new Event(EventSourceType.EXECUTION_CONTEXT, EventActionType.START, ctx, request));
        EventSystem.fire(new Event(EventSourceType.HTTP_REQUEST, EventActionType.START, ctx, request));
        return ctx;
    }

    /** The host ends the request of the current thread: the STOP events, then the context goes. */
    public static void endRequest(Object request) {
        ExecutionContext ctx = contexts.get(Thread.currentThread().getId());
        if (ctx == null) {
            return;
        }
        EventSystem.fire(new Event(EventSourceType.HTTP_REQUEST, EventActionType.STOP, ctx, request));
        EventSystem.fire(new Event(EventSourceType.EXECUTION_CONTEXT, EventActionType.STOP, ctx, request));
        contexts.remove(Thread.currentThread().getId());
    }
}
