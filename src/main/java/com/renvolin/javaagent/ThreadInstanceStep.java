/*
 * Plain holder describing one step of a thread: instance id, attribute map, thread, parent and own
 * sequence ids, server name, step name, timestamp and step type. Each value is a public field read
 * back by a matching getter. The class never assigns them, so unset fields read as null or 0.
 */
package com.renvolin.javaagent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThreadInstanceStep {

    public String InstanceId;
    public Map AttributeNameValue;
    public Thread thread;
    public String ParentSeqId;
    public String SequenceID;

    public ServerName ServerName;

    public String stepName;
    public long TimeStamp;

    public StepType StepType;
    /**
     * Returns false on every call.
     */
    public static boolean isAvailable() {  return false;  }
    /**
     * Ignores both arguments and returns a new empty list each time.
     */
    public static List getInstanceStepFromThread(List threads,boolean check){ return new ArrayList();}

    public ThreadInstanceStep() {
        super();
    }

    public String getInstanceID() {
        return InstanceId;
    }

    public Map getAttributesNameValue() {
        return AttributeNameValue;
    }

    public Thread getThread() {
        return thread;
    }

    public String getParentSequenceID() {
        return ParentSeqId;
    }

    public String getSequenceID() {
        return SequenceID;
    }

    public ServerName getServerName() {
        return ServerName;
    }

    public String getStepName() {
        return stepName;
    }

    public long getTimestamp() {
        return TimeStamp;
    }

    public StepType getStepType() {
        return StepType;
    }
}
