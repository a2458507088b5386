/*
 * Holds the handler registry shared with NettyBaseNetworkServer, plus the thread pool core size,
 * maximum size and keep-alive time taken from the server config.
 */
package com.taobao.bulldozer.network.server;

public class ThreadPoolMessageExecutor {

    /**
     * 存放server注册的handler
     */
    private MessageHandlerRegistry messageHandlerRegistry;
    private int             corePoolSize;
    private int             maxPoolSize;
    /**
     * Seconds, as read from getRequestThreadKeepAliveTimeSecs.
     */
    private int             keepAliveTime;

    public ThreadPoolMessageExecutor(MessageHandlerRegistry messageHandlerRegistry, int corePoolSize, int maxPoolSize,
                                     int keepAliveTime) {

        this.messageHandlerRegistry = messageHandlerRegistry;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

}
