/*
 * Netty one-to-one decoder that checks the status of each inbound NorbertMessage and throws
 * InvalidMessageException for any status other than OK. It returns null for every message, so
 * Netty forwards nothing further upstream from this handler.
 */
package com.taobao.bulldozer.network.netty;

import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.protos.NorbertProtos;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * 官会吧请求的详细信息放入request对象中，目前直接返回null
 * 将OneToOneDecoder实现成为一个单例的
 * 
 */
public class RequestContextDecoder extends OneToOneDecoder {

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        // Messages of any other type skip the status check and also yield null.
        if (msg instanceof NorbertProtos.NorbertMessage) {
            NorbertProtos.NorbertMessage _msg = (NorbertProtos.NorbertMessage) msg;
            if (_msg.getStatus() != NorbertProtos.NorbertMessage.Status.OK) {
                throw new NetworkingException.InvalidMessageException("Invalid request, message has status set to ERROR");
            }
        }
        return null;
    }

}
