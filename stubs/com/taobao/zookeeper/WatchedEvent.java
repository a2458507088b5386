/*
 * Stand-in for the maker's ZooKeeper client, which no registry serves: Apache ZooKeeper's
 * WatchedEvent.
 */
package com.taobao.zookeeper;

public class WatchedEvent extends org.apache.zookeeper.WatchedEvent {

    public WatchedEvent(org.apache.zookeeper.WatchedEvent event) {
        super(event.getType(), event.getState(), event.getPath());
    }
}
