package com.taobao.bulldozer.msg;

/**
 * 用来处理消息的handler，实现该接口，并注册为回调后，会收到消息处理器转发的消息。并自行决定后续处理事宜 。
 */
public interface MessageHandler
{

    /**
     * 处理一条消息并返回响应.
     *
     * @param message
     * @throws Exception
     */
    Message handleMessage(Message message) throws Exception;
}
