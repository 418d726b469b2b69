/*
 * Carries no state; getCode returns 0 on every call.
 */
package com.renvolin.javaagent;

public class StepType {

    public StepType() {
        super();
    }

    public int getCode() {
        return 0;
    }
}
