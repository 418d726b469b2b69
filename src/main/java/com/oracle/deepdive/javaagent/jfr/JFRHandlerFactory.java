/*
 * Returns a new JFRHandlerImps on every call, with nothing cached between calls.
 */
package com.oracle.deepdive.javaagent.jfr;

public class JFRHandlerFactory {

    public static JFRHandler getJFRHandler() {
        return new JFRHandlerImps();
    }
}
