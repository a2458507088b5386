/*
 * A concrete Client that adds nothing and passes address, port, node id and readable flag straight
 * through.
 */
package com.taobao.bulldozer.common;

import com.taobao.bulldozer.component.client.Client;

public class DefaultClient extends Client {
    public DefaultClient(String ip, int port, int nodeId,boolean readable) {
        super(ip, port, nodeId,readable);
    }
}
