/* Stand-in for the instrumentation agent jvmd.jar that the agent loads from its war (WEB-INF/libbci); a plain
 * replacement that rewrites no bytecode: it keeps the requests the host reports through the notify methods. */
package oracle.jvmd.agent.api.impl;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jvmd.agent.api.AggregatedData;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.api.TimesResourcesCounters;
import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

/**
 * The Agent-Class of jvmd.jar (agentmain) and the implementation the monitoring agent creates by name. The
 * state is static: agentmain and every instance share it. Counter keys are the monitoring agent's: 1 duration,
 * 2 CPU time, 3 user time, 4 bytes allocated (a request's are end minus start); aggregated per ECID they are
 * summed, with 5/6 the minimum/maximum duration and -1 the number of requests. At most throttling count
 * requests are kept per throttling period (seconds); 0 keeps all.
 */
public class JvmdInstrumentationAgentImpl implements JvmdInstrumentationAgent {
    private static final Object LOCK = new Object();
    private static final Logger log = Logger.getLogger("oracle.jvmd.agent");
    private static boolean loaded;
    private static boolean instrumenting;
    private static int throttlingPeriod;
    private static int throttlingCount;
    private static long periodStart;
    private static int periodRequests;
    private static JvmdInstrumentationAgentJamagentApi api;
    private static final Map<Thread, Long> osIds = new WeakHashMap<Thread, Long>();
    private static final Map<Thread, Request> current = new WeakHashMap<Thread, Request>();
    private static List<ThreadAttributes.RequestInformation> completed = new ArrayList<ThreadAttributes.RequestInformation>();
    private static Map<String, TimesResourcesCounters> aggregated = new HashMap<String, TimesResourcesCounters>();

    /** Called by the JDK's libinstrument with the options as newline-separated key=value lines; "load=false" unloads. */
    public static void agentmain(String options, Instrumentation inst) {
        Map<String, String> opts = new HashMap<String, String>();
        for (String line : String.valueOf(options).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                opts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        boolean load = Boolean.parseBoolean(opts.get("load"));
        synchronized (LOCK) {
            loaded = load;
            throttlingPeriod = number(opts.get("jvmd.instrumentationAgent.throttling.period"));
            throttlingCount = number(opts.get("jvmd.instrumentationAgent.throttling.count"));
            if (!loaded) {
                instrumenting = false;
                current.clear();
            }
        }
        log.info("jvmd.jar " + (load ? "loaded" : "unloaded") + " from "
                + JvmdInstrumentationAgentImpl.class.getProtectionDomain().getCodeSource().getLocation());
    }

    /** The monitoring agent hands on its log level (by name, through reflection). */
    public void setLogLevel(Level level) {
        log.setLevel(level);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isLoaded() {
        synchronized (LOCK) {
            return loaded;
        }
    }

    public void setZentetoApi(JvmdInstrumentationAgentJamagentApi zentetoApi) {
        synchronized (LOCK) {
            api = zentetoApi;
        }
    }

    public boolean isInstrumenting() {
        synchronized (LOCK) {
            return instrumenting;
        }
    }

    public void startInstrumentation() {
        synchronized (LOCK) {
            instrumenting = true;
        }
    }

    /** Stops at once: requests in progress are dropped. */
    public void forceStopInstrumentation() {
        synchronized (LOCK) {
            instrumenting = false;
            current.clear();
        }
    }

    /** Stops taking new requests (any mode); those in progress are still recorded when they end. */
    public void stopInstrumentation(int stopMode) {
        synchronized (LOCK) {
            instrumenting = false;
        }
    }

    public int getThrottlingPeriod() {
        synchronized (LOCK) {
            return throttlingPeriod;
        }
    }

    public void setThrottlingPeriod(int period) {
        synchronized (LOCK) {
            throttlingPeriod = period;
        }
    }

    public int getThrottlingCount() {
        synchronized (LOCK) {
            return throttlingCount;
        }
    }

    public void setThrottlingCount(int count) {
        synchronized (LOCK) {
            throttlingCount = count;
        }
    }

    /** The threads seen (that ran a request) and still alive. */
    public List<Thread> getAllBciThreadIds() {
        return new ArrayList<Thread>(getThreadOsIds().keySet());
    }

    public Map<Thread, Long> getThreadOsIds() {
        Map<Thread, Long> alive = new HashMap<Thread, Long>();
        synchronized (LOCK) {
            for (Map.Entry<Thread, Long> e : osIds.entrySet()) {
                if (e.getKey().isAlive()) {
                    alive.put(e.getKey(), e.getValue());
                }
            }
        }
        return alive;
    }

    /** One entry for each of the threads given that was seen, with the request it is in (or null). */
    public List<ThreadAttributes> getThreadInformation(List<Thread> threads) {
        List<ThreadAttributes> result = new ArrayList<ThreadAttributes>();
        synchronized (LOCK) {
            for (Thread t : threads) {
                if (osIds.containsKey(t)) {
                    result.add(new Attributes(t, current.get(t)));
                }
            }
        }
        return result;
    }

    public void notifyDmsExecutionContextStarted(Object executionContext) {
        JvmdInstrumentationAgentJamagentApi zentetoApi;
        synchronized (LOCK) {
            if (!instrumenting) {
                return;
            }
            zentetoApi = api;
        }
        Thread thread = Thread.currentThread();
        long osId = zentetoApi.getCurrentThreadOsId();
        Map<Integer, Long> start = zentetoApi.getTimesAndResourcesCountersForCurrentThread();
        synchronized (LOCK) {
            osIds.put(thread, osId);
            long now = System.currentTimeMillis();
            if (now - periodStart >= throttlingPeriod * 1000L) {
                periodStart = now;
                periodRequests = 0;
            }
            if (throttlingCount <= 0 || ++periodRequests <= throttlingCount) {
                current.put(thread, new Request(executionContext, current.get(thread), osId, now, start));
            }
        }
    }

    /** Ends the current thread's request when it is the one of this context (a nested one gives back its parent). */
    public void notifyDmsExecutionContextEnded(Object executionContext) {
        Thread thread = Thread.currentThread();
        JvmdInstrumentationAgentJamagentApi zentetoApi;
        synchronized (LOCK) {
            Request r = current.get(thread);
            if (r == null || r.context != executionContext) {
                return;
            }
            zentetoApi = api;
        }
        Map<Integer, Long> end = zentetoApi.getTimesAndResourcesCountersForCurrentThread();
        synchronized (LOCK) {
            Request r = current.get(thread);
            if (r == null || r.context != executionContext) {
                return;
            }
            if (r.parent != null) {
                current.put(thread, r.parent);
            } else {
                current.remove(thread);
            }
            for (int key = 1; key <= 4; key++) {
                if (end.get(key) != null && r.start.get(key) != null) {
                    r.counters.put(key, end.get(key) - r.start.get(key));
                }
            }
            completed.add(r);
            aggregate(String.valueOf(r.attributes.get("ECID")), r.counters);
        }
    }

    private static void aggregate(String key, Map<Integer, Long> counters) {
        TimesResourcesCounters sums = aggregated.get(key);
        if (sums == null) {
            sums = new Counters();
            aggregated.put(key, sums);
        }
        Map<Integer, Long> m = sums.getCountersMap();
        for (Map.Entry<Integer, Long> e : counters.entrySet()) {
            Long sum = m.get(e.getKey());
            m.put(e.getKey(), sum == null ? e.getValue() : sum + e.getValue());
        }
        Long duration = counters.get(1);
        if (duration != null) {
            m.put(5, m.containsKey(5) ? Math.min(m.get(5), duration) : duration);
            m.put(6, m.containsKey(6) ? Math.max(m.get(6), duration) : duration);
        }
        Long count = m.get(-1);
        m.put(-1, count == null ? 1 : count + 1);
    }

    public List<ThreadAttributes.RequestInformation> getCompletedRequestsInformation() {
        synchronized (LOCK) {
            return new ArrayList<ThreadAttributes.RequestInformation>(completed);
        }
    }

    public List<ThreadAttributes.RequestInformation> resetCompletedRequestsInformation() {
        synchronized (LOCK) {
            List<ThreadAttributes.RequestInformation> list = completed;
            completed = new ArrayList<ThreadAttributes.RequestInformation>();
            return list;
        }
    }

    public AggregatedData resetAggregatedData() {
        synchronized (LOCK) {
            final Map<String, TimesResourcesCounters> map = aggregated;
            aggregated = new HashMap<String, TimesResourcesCounters>();
            return new AggregatedData() {
                public Map<String, TimesResourcesCounters> getAggregatedDataMap() {
                    return map;
                }
            };
        }
    }

    /** getECID / getRIDasString of the host's DMS execution context, read by name: jvmd.jar needs no DMS. */
    private static String read(Object context, String method) {
        try {
            return String.valueOf(context.getClass().getMethod(method).invoke(context));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static class Counters implements TimesResourcesCounters {
        final Map<Integer, Long> counters = new HashMap<Integer, Long>();

        public Map<Integer, Long> getCountersMap() {
            return counters;
        }
    }

    /** A request: its attributes as the agent's thread rows read them, its counters when it has ended. */
    private static final class Request extends Counters implements ThreadAttributes.RequestInformation {
        final Object context;
        final Request parent;
        final Map<Integer, Long> start;
        final Map<String, Object> attributes = new HashMap<String, Object>();

        Request(Object context, Request parent, long osId, long startMillis, Map<Integer, Long> start) {
            this.context = context;
            this.parent = parent;
            this.start = start;
            attributes.put("HasE2E", "true");
            attributes.put("ECID", read(context, "getECID"));
            attributes.put("RID", read(context, "getRIDasString"));
            attributes.put("Timestamp", String.valueOf(startMillis));
            attributes.put("ThreadOsID", String.valueOf(osId));
        }

        public Map<String, Object> getAttributeMap() {
            return attributes;
        }

        public TimesResourcesCounters getCounters() {
            return this;
        }
    }

    private static final class Attributes implements ThreadAttributes {
        private final Thread thread;
        private final Request request;

        Attributes(Thread thread, Request request) {
            this.thread = thread;
            this.request = request;
        }

        public Thread getThread() {
            return thread;
        }

        public RequestInformation getCurrentRequestInformation() {
            return request;
        }
    }
}
