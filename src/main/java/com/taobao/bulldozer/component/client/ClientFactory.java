/*
 * Builds a client of type T from a host, a port, a node id and a readable flag.
 */
package com.taobao.bulldozer.component.client;

/**
 * 
* Description:   客服端factory
 */
public interface ClientFactory<T extends Client> {

	public T createServer(final String ip,final int port,final int nodeId,final boolean readable);
}
