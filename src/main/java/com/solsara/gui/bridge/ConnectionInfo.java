/*
 * Carries the user name, password and service name of one target connection in final fields set
 * only by the constructor. The bridge dialog builds one on each Start and files it in the
 * connection registry.
 */
package com.solsara.gui.bridge;

/**
 * Login details of a target database, as the data bridge hands them to the unloader.
 */
public class ConnectionInfo {
    private final String userName;
    private final String password;
    private final String serviceName;

    public ConnectionInfo(String userName, String password, String serviceName) {
        this.userName = userName;
        this.password = password;
        this.serviceName = serviceName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getServiceName() {
        return serviceName;
    }
}
