/*
 * Keeps one shared ZooKeeperWrapper per key, so virtual ZooKeeper handles with the same key reuse
 * a single real connection. The factory looks the key up in the singleton container. On a hit it
 * attaches the virtual handle to the wrapper already stored. On a miss it builds a new wrapper,
 * which connects and starts its watchdog during construction, and stores it under that key.
 */
package com.taobao.bulldozer.component.zookeeper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper实例容器
 */
public class ZooKeeperContainer {

    private final Logger log = LoggerFactory.getLogger(ZooKeeperContainer.class);

    /**
     * ZooKeeper实例池
     */
    private final Map<String, ZooKeeperWrapper> pools = new ConcurrentHashMap<String, ZooKeeperWrapper>();

    /**
     * Default factory. It can be replaced through setZooKeeperFactory, which changes only what
     * later calls to getZooKeeperFactory return.
     */
    private ZooKeeperFactory zooKeeperFactory = new ZooKeeperFactory() {

        @Override
        public ZooKeeperWrapper create(VirtualZooKeeper<?> zooKeeper) {
            ZooKeeperWrapper _zookeeper = null;
            String key = zooKeeper.getKey();
            // Refers to the static singleton rather than to this. Both are the same object,
            // because the private constructor is only called by the container field.
            if (container.containsKey(key)) {
                _zookeeper = container.get(key);
                _zookeeper.addVirtualZooKeeper(zooKeeper);
                log.debug("get ZooKeeper url{} form container.", key);
            } else {
                _zookeeper = new ZooKeeperWrapper(zooKeeper);
                container.put(key, _zookeeper);
                log.debug("add ZooKeeper url={}", key);
            }
            return _zookeeper;
        }
    };

    /**
     * The only instance, since the constructor is private.
     */
    public static final ZooKeeperContainer container = new ZooKeeperContainer();

    private ZooKeeperContainer() {
    }

    /**
     * 验证指定key的实例是否存在
     */
    public boolean containsKey(String url) {
        return pools.containsKey(url);
    }

    /**
     * 获取指定zk url的ZooKeeper实例
     *
     * @return ZooKeeperWrapper
     */
    public ZooKeeperWrapper get(String url) {
        return pools.get(url);
    }

    /**
     * 获取ZooKeeper实例构造器
     *
     * @return ZooKeeperFactory
     */
    public ZooKeeperFactory getZooKeeperFactory() {
        return this.zooKeeperFactory;
    }

    /**
     * 放入一个ZooKeeperWrapper
     */
    public void put(String url, ZooKeeperWrapper zooKeeperWrapper) {
        this.pools.put(url, zooKeeperWrapper);
    }

    /**
     * 注入ZooKeeperFactory
     */
    public void setZooKeeperFactory(ZooKeeperFactory zooKeeperFactory) {
        this.zooKeeperFactory = zooKeeperFactory;
    }

    /**
     * Returns the number of pooled wrappers, boxed as an Integer.
     */
    public Object size() {
        return this.pools.size();
    }
}
