/*
 * Holds a server name string, set empty and read only through getServerName.
 */
package com.renvolin.javaagent;

public class ServerName{

    private String serverName ="";

    public ServerName() {
        super();
    }

    public String getServerName() {
        return serverName;
    }
}
