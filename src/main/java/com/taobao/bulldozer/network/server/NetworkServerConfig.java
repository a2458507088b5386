/*
 * Extends the client settings with the server's own ip and port, which getUrl joins into its
 * machine entry, and with request thread pool sizes. All are plain setters and getters with no
 * validation.
 */
package com.taobao.bulldozer.network.server;

import com.taobao.bulldozer.network.client.NetworkClientConfig;

/**
 * A server's settings: those of a client, the address of its own machine and its request threads.
 */
public class NetworkServerConfig extends NetworkClientConfig {

    /**
     * Set together with port; both are published only as the joined ip:port.
     */
    private String ip;
    private int port;
    /**
     * Plain int fields, so the three thread settings stay 0 until set.
     */
    private int requestThreadCorePoolSize;
    private int requestThreadMaxPoolSize;
    private int requestThreadKeepAliveTimeSecs;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * ip:port, the machine's entry in ZooKeeper.
     */
    public String getUrl() {
        return ip + ":" + port;
    }

    public int getRequestThreadCorePoolSize() {
        return requestThreadCorePoolSize;
    }

    public void setRequestThreadCorePoolSize(int requestThreadCorePoolSize) {
        this.requestThreadCorePoolSize = requestThreadCorePoolSize;
    }

    public int getRequestThreadMaxPoolSize() {
        return requestThreadMaxPoolSize;
    }

    public void setRequestThreadMaxPoolSize(int requestThreadMaxPoolSize) {
        this.requestThreadMaxPoolSize = requestThreadMaxPoolSize;
    }

    public int getRequestThreadKeepAliveTimeSecs() {
        return requestThreadKeepAliveTimeSecs;
    }

    public void setRequestThreadKeepAliveTimeSecs(int requestThreadKeepAliveTimeSecs) {
        this.requestThreadKeepAliveTimeSecs = requestThreadKeepAliveTimeSecs;
    }
}
