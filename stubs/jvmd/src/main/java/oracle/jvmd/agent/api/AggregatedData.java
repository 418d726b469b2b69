/* Stand-in for the API of the instrumentation agent (jvmd.jar) that the agent loads from its war; a plain replacement. */
package oracle.jvmd.agent.api;

import java.util.Map;

/** Counters aggregated per request name. */
public interface AggregatedData {
    Map<String, TimesResourcesCounters> getAggregatedDataMap();
}
