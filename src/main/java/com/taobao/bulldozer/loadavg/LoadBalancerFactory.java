/*
 * Base for factories that turn a map of node ids to nodes into a load balancer. It holds the hash
 * function and secondary route that subclasses and clients read back through the getters; both are
 * set only in the constructors.
 */
package com.taobao.bulldozer.loadavg;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.hash.algorithm.HashFunction;
import com.taobao.bulldozer.route.EqualNodeLocator;
import com.taobao.bulldozer.route.RandomSecondlyRoute;
import com.taobao.bulldozer.route.SecondaryRoute;

import java.util.Map;

/**
 * 创建LoadBalancer 的工厂
 */
public abstract class LoadBalancerFactory<C extends Client> {

    /**
     * The consistent-hash subclass passes this into every balancer it builds, so all balancers
     * from one factory hash keys the same way.
     */
    private HashFunction<RouteKey<?>>       hashFunction;

    private SecondaryRoute<C> secondlyRoute;

    /**
     * Without an explicit secondary route, a new RandomSecondlyRoute is created for the client
     * type.
     */
    public LoadBalancerFactory(HashFunction<RouteKey<?>> hashFunction) {
        this.hashFunction = hashFunction;
        this.secondlyRoute = new RandomSecondlyRoute<C>();
    }

    public LoadBalancerFactory(HashFunction<RouteKey<?>> hashFunction, SecondaryRoute<C> secondlyRoute) {
        this.hashFunction = hashFunction;
        this.secondlyRoute = secondlyRoute;
    }

    /**
     * 为给定的节点集合创建一个负载均衡器.
     * 
     * @param nodes 节点ID到节点的映射
     * @return 新创建的负载均衡器
     * @throws NetworkingException.InvalidClusterException
     */
    public abstract LoadBalancer<C, NamedNode<C>, EqualNodeLocator<C>> newLoadBalancer( Map<Integer, NamedNode<C>> nodes) throws NetworkingException.InvalidClusterException;


    public HashFunction<RouteKey<?>> getHashFunction() {
        return hashFunction;
    }

    public SecondaryRoute<C> getSecondlyRoute() {
        return secondlyRoute;
    }

}
