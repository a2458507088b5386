package com.taobao.bulldozer.msg;

/**
 * 传递的消息，可以是请求也可以是响应，裸数据，由各个集群之间自行定义
 */
public class Message
{

}
