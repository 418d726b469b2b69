/* Stand-in for the API of the instrumentation agent (jvmd.jar) that the agent loads from its war; a plain replacement. */
package oracle.jvmd.agent.api;

import java.util.List;
import java.util.Map;

import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

public interface JvmdInstrumentationAgent {
    boolean isLoaded();

    void setZentetoApi(JvmdInstrumentationAgentJamagentApi api);

    boolean isInstrumenting();

    void startInstrumentation();

    void forceStopInstrumentation();

    void stopInstrumentation(int value);

    int getThrottlingPeriod();

    void setThrottlingPeriod(int period);

    int getThrottlingCount();

    void setThrottlingCount(int count);

    List<Thread> getAllBciThreadIds();

    Map<Thread, Long> getThreadOsIds();

    List<ThreadAttributes> getThreadInformation(List<Thread> threads);

    /** executionContext is the host's DMS execution context of the current thread. */
    void notifyDmsExecutionContextStarted(Object executionContext);

    void notifyDmsExecutionContextEnded(Object executionContext);

    List<ThreadAttributes.RequestInformation> getCompletedRequestsInformation();

    List<ThreadAttributes.RequestInformation> resetCompletedRequestsInformation();

    AggregatedData resetAggregatedData();
}
