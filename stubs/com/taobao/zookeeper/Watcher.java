/*
 * Stand-in for the maker's ZooKeeper client, which no registry serves: Apache ZooKeeper's
 * Watcher, whose events reach process as this package's WatchedEvent.
 */
package com.taobao.zookeeper;

public interface Watcher extends org.apache.zookeeper.Watcher {

    void process(WatchedEvent event);

    @Override
    default void process(org.apache.zookeeper.WatchedEvent event) {
        process(new WatchedEvent(event));
    }
}
