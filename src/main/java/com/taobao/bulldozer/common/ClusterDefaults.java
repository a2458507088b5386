/*
 * Holds cluster-wide constants; here only the ZooKeeper session timeout of 30000 ms.
 */
package com.taobao.bulldozer.common;

public final class ClusterDefaults {
    
    public static final int ZOOKEEPER_SESSION_TIMEOUT_MILLIS           = 30000;
    
    private ClusterDefaults() {
    }

}
