/*
 * Concrete cluster client that passes its config, load balancer factory and client factory
 * straight to the base class, which builds routing during construction.
 */
package com.taobao.bulldozer.network.client;

import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.client.ClientFactory;
import com.taobao.bulldozer.loadavg.LoadBalancerFactory;

public class ClientEngine<C extends Client> extends BaseNetworkClient<C>
{
    public ClientEngine(NetworkClientConfig config,
            LoadBalancerFactory<C> loadBalancerFactory,
            ClientFactory<C> clientFactory ) {
        super(config, loadBalancerFactory, clientFactory);
    }
}
