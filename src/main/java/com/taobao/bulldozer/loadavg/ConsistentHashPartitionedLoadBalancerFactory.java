/*
 * Builds load balancers that send each route key to its primary node through an EqualNodeLocator.
 * newLoadBalancer wraps the given node map and the factory's hash function in a new balancer. Both
 * nextMachine and getLocator read from that one locator, so a balancer reflects exactly the node
 * set it was created with.
 */
package com.taobao.bulldozer.loadavg;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.hash.algorithm.HashFunction;
import com.taobao.bulldozer.route.EqualNodeLocator;
import com.taobao.bulldozer.route.SecondaryRoute;

import java.util.Map;

public class ConsistentHashPartitionedLoadBalancerFactory<C extends Client> extends LoadBalancerFactory<C>
{

    /**
     * Non-static inner class so it can share the factory's type parameter C. Its locator is fixed
     * at construction, so a changed node set needs a new balancer from newLoadBalancer.
     */
    private class ConsistentHashLoadBalancer implements LoadBalancer<C, NamedNode<C>, EqualNodeLocator<C>>
    {

        private final EqualNodeLocator<C> locator;

        private ConsistentHashLoadBalancer(final Map<Integer, NamedNode<C>> nodes, final HashFunction<RouteKey<?>> hashFunction)
        {
            this.locator = new EqualNodeLocator<C>(nodes, hashFunction);
        }

        @Override
        public NamedNode<C> nextMachine(final RouteKey<?> key)
        {
            return this.locator.getPrimary(key);
        }

        @Override
        public EqualNodeLocator<C> getLocator()
        {
            return this.locator;
        }
    }

    public ConsistentHashPartitionedLoadBalancerFactory( HashFunction<RouteKey<?>> hashFunction ) {
        super(hashFunction);
    }

    public ConsistentHashPartitionedLoadBalancerFactory( HashFunction<RouteKey<?>> hashFunction,
            SecondaryRoute<C> secondlyRoute )
    {
        super(hashFunction, secondlyRoute);
    }

    @Override
    public ConsistentHashLoadBalancer newLoadBalancer(final Map<Integer, NamedNode<C>> nodes) throws NetworkingException.InvalidClusterException
    {
        return new ConsistentHashLoadBalancer(nodes, getHashFunction());
    }
}
