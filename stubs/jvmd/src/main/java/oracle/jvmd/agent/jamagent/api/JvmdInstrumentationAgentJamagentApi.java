/* Stand-in for the API of the instrumentation agent (jvmd.jar) that the agent loads from its war; a plain replacement. */
package oracle.jvmd.agent.jamagent.api;

import java.util.Map;

/** What the monitoring agent offers the instrumentation agent. */
public interface JvmdInstrumentationAgentJamagentApi {
    long getCurrentThreadOsId();

    Map<Integer, Long> getTimesAndResourcesCountersForCurrentThread();
}
