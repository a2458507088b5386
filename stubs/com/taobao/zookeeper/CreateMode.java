/*
 * Stand-in for the maker's ZooKeeper client, which no registry serves: the modes that the library
 * uses, handed on by name to Apache ZooKeeper's CreateMode.
 */
package com.taobao.zookeeper;

public enum CreateMode {
    PERSISTENT, PERSISTENT_SEQUENTIAL, EPHEMERAL
}
