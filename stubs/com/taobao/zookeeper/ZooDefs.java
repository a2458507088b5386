/*
 * Stand-in for the maker's ZooKeeper client, which no registry serves: Apache ZooKeeper's ZooDefs,
 * whose Ids it inherits.
 */
package com.taobao.zookeeper;

public class ZooDefs extends org.apache.zookeeper.ZooDefs {
}
