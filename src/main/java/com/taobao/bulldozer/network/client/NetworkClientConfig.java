/*
 * Mutable settings handed to an engine when it is constructed. serviceName and the connect string
 * start null and are set by the caller. The session timeout starts at the cluster default, and the
 * node mode starts as ephemeral.
 */
package com.taobao.bulldozer.network.client;

import com.taobao.bulldozer.common.ClusterDefaults;
import com.taobao.zookeeper.CreateMode;

/**
 * What an engine needs to join a cluster: the service's name and the ZooKeeper that holds it.
 */
public class NetworkClientConfig {

    private String serviceName;
    private String zooKeeperConnectString;
    /**
     * LockTest raises this on one engine so that it gets a separate session, as another process
     * would.
     */
    private int zooKeeperSessionTimeoutMillis = ClusterDefaults.ZOOKEEPER_SESSION_TIMEOUT_MILLIS;
    /**
     * In ZooKeeper, an ephemeral znode is removed when the session that created it ends.
     */
    private CreateMode nodeMode = CreateMode.EPHEMERAL;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getZooKeeperConnectString() {
        return zooKeeperConnectString;
    }

    public void setZooKeeperConnectString(String zooKeeperConnectString) {
        this.zooKeeperConnectString = zooKeeperConnectString;
    }

    public int getZooKeeperSessionTimeoutMillis() {
        return zooKeeperSessionTimeoutMillis;
    }

    public void setZooKeeperSessionTimeoutMillis(int zooKeeperSessionTimeoutMillis) {
        this.zooKeeperSessionTimeoutMillis = zooKeeperSessionTimeoutMillis;
    }

    public CreateMode getNodeMode() {
        return nodeMode;
    }

    public void setNodeMode(CreateMode nodeMode) {
        this.nodeMode = nodeMode;
    }
}
