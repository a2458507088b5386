package com.taobao.bulldozer.loadavg;

import com.taobao.bulldozer.common.AbstractNode;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.route.NodeLocator;

/**
 * LoadBalancer 告诉客户端该将数据发给哪台机器，或者找哪台机器获取数据时，使用的是哪一个算法
 *
 * @param <C> 收到请求后真正发送数据所使用的类型
 * @param <N> 路由到的节点的类型
 * @param <L> 路由到的节点所使用的路由算法
 */
public interface LoadBalancer<C extends Client, N extends AbstractNode, L extends NodeLocator<C>>
{
    /**
     * Picks the node a key is routed to.
     */
    N nextMachine(RouteKey<?> key);
    
    /**
     * Exposes the locator so secondary routing can share the same node layout.
     */
    L getLocator();
    
}
