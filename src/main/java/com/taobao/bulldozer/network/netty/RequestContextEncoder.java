/*
 * Outbound one-to-one encoder that keeps the service name given at construction, readable through
 * getServiceName; encode returns null for every message.
 */
package com.taobao.bulldozer.network.netty;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class RequestContextEncoder extends OneToOneEncoder {

    private String serviceName;

    public RequestContextEncoder(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        return null;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

}
