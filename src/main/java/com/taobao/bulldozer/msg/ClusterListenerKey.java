package com.taobao.bulldozer.msg;

/**
 * 集群侦听器Key，实现这个接口可以作为监听器的key
 */
public interface ClusterListenerKey
{
}
