/*
 * Concrete server that adds nothing to BaseNetworkServer and, through the two-argument
 * constructor, gets the default MD5 consistent-hash load balancer factory.
 */
package com.taobao.bulldozer.network.server;

import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.client.ClientFactory;

/**
 * 
 * 目前serverEngine主要提供抽象功能
 * 
 */
public class ServerEngine<C extends Client> extends
                                                   BaseNetworkServer<C> {

    public ServerEngine(NetworkServerConfig config, ClientFactory<C> clientFactory) {

        super(config, clientFactory);
    }

}
