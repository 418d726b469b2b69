/* Stand-in for the API of the instrumentation agent (jvmd.jar) that the agent loads from its war; a plain replacement. */
package oracle.jvmd.agent.api;

import java.util.Map;

public interface ThreadAttributes {
    Thread getThread();

    RequestInformation getCurrentRequestInformation();

    interface RequestInformation {
        Map<String, Object> getAttributeMap();

        TimesResourcesCounters getCounters();
    }
}
