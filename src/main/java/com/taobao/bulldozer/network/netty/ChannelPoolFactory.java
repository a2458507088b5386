/*
 * Holds the connection limit, write timeout in milliseconds and Netty client bootstrap that a
 * channel pool is built from, and frees the bootstrap on shutdown.
 */
package com.taobao.bulldozer.network.netty;

import org.jboss.netty.bootstrap.ClientBootstrap;

/**
 * 
 * 连接池的工厂
 * 
 */
public class ChannelPoolFactory {

    private int                maxConnections;

    private int                writeTimeoutMillis;

    private ClientBootstrap    bootstrap;

    public ChannelPoolFactory(int maxConnections, int writeTimeoutMillis, ClientBootstrap bootstrap) {
        this.maxConnections = maxConnections;
        this.writeTimeoutMillis = writeTimeoutMillis;
        this.bootstrap = bootstrap;
    }

    /**
     * Releases the bootstrap's external resources, such as its channel factory's threads, so call
     * it only once no pooled channel is needed any more.
     */
    public void shutdown() {
        bootstrap.releaseExternalResources();
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getWriteTimeoutMillis() {
        return writeTimeoutMillis;
    }

    public ClientBootstrap getBootstrap() {
        return bootstrap;
    }

}
