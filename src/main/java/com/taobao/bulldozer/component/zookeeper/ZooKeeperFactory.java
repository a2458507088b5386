/*
 * Abstract hook that turns a virtual ZooKeeper handle into the shared wrapper it should use; only
 * classes in this package can subclass it.
 */
package com.taobao.bulldozer.component.zookeeper;

/**
 * TODO 接口统一，用户可以自定义它的实现类进行容器管理
 */
public abstract class ZooKeeperFactory {

    ZooKeeperFactory() {

    }

    public abstract ZooKeeperWrapper create(VirtualZooKeeper<?> zooKeeper);
}
