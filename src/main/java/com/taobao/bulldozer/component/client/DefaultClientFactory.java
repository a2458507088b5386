/*
 * Implements the client factory for DefaultClient by passing each argument straight into a new
 * DefaultClient on every call.
 */
package com.taobao.bulldozer.component.client;

import com.taobao.bulldozer.common.DefaultClient;

/**
 * 
* Description:   客服端factory
 */
public class DefaultClientFactory implements ClientFactory<DefaultClient>{

    @Override
    public DefaultClient createServer(String ip, int port, int nodeId,
    		boolean readable) {
    	return new DefaultClient(ip, port, nodeId,readable);
    }
}
