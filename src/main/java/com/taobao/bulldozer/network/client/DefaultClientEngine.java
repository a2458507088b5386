/*
 * Cluster client fixed to DefaultClient connections made by a DefaultClientFactory.
 */
package com.taobao.bulldozer.network.client;

import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.bulldozer.hash.algorithm.MD5HashFunction;
import com.taobao.bulldozer.loadavg.ConsistentHashPartitionedLoadBalancerFactory;
import com.taobao.bulldozer.loadavg.LoadBalancerFactory;

public class DefaultClientEngine extends ClientEngine<DefaultClient>
{

    public DefaultClientEngine( NetworkClientConfig config , LoadBalancerFactory<DefaultClient> loadBalancerFactory ) {

        super( config , loadBalancerFactory , new DefaultClientFactory());

    }
    
    /**
     * Defaults to consistent hashing with MD5HashFunction; the factory's one-argument constructor
     * also picks a random secondary route.
     */
    public DefaultClientEngine(NetworkClientConfig config) {
        this(config , new ConsistentHashPartitionedLoadBalancerFactory(new MD5HashFunction())); 
    }
}
