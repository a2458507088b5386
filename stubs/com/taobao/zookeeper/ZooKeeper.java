/*
 * Stand-in for the maker's ZooKeeper client, which no registry serves. It hands each call on to
 * Apache ZooKeeper's client and rethrows Apache's KeeperException as this package's.
 */
package com.taobao.zookeeper;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

public class ZooKeeper extends org.apache.zookeeper.ZooKeeper {

    public ZooKeeper(String connectString, int sessionTimeout, Watcher watcher) throws IOException {
        super(connectString, sessionTimeout, watcher);
    }

    public String create(String path, byte[] data, List<ACL> acl, CreateMode createMode)
            throws KeeperException, InterruptedException {
        try {
            return super.create(path, data, acl, org.apache.zookeeper.CreateMode.valueOf(createMode.name()));
        } catch (org.apache.zookeeper.KeeperException e) {
            throw KeeperException.of(e);
        }
    }

    @Override
    public Stat exists(String path, boolean watch) throws KeeperException, InterruptedException {
        try {
            return super.exists(path, watch);
        } catch (org.apache.zookeeper.KeeperException e) {
            throw KeeperException.of(e);
        }
    }

    @Override
    public List<String> getChildren(String path, boolean watch) throws KeeperException, InterruptedException {
        try {
            return super.getChildren(path, watch);
        } catch (org.apache.zookeeper.KeeperException e) {
            throw KeeperException.of(e);
        }
    }

    @Override
    public byte[] getData(String path, boolean watch, Stat stat) throws KeeperException, InterruptedException {
        try {
            return super.getData(path, watch, stat);
        } catch (org.apache.zookeeper.KeeperException e) {
            throw KeeperException.of(e);
        }
    }

    @Override
    public Stat setData(String path, byte[] data, int version) throws KeeperException, InterruptedException {
        try {
            return super.setData(path, data, version);
        } catch (org.apache.zookeeper.KeeperException e) {
            throw KeeperException.of(e);
        }
    }

    @Override
    public void delete(String path, int version) throws KeeperException, InterruptedException {
        try {
            super.delete(path, version);
        } catch (org.apache.zookeeper.KeeperException e) {
            throw KeeperException.of(e);
        }
    }

    /**
     * Asks the server for the root node: false when that round trip fails.
     */
    public boolean checkZKServerAlive() {
        try {
            return exists("/", false) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The server's clock: the modification time that the server stamps on a write of the root
     * node's (empty) data.
     */
    public long getZKTime() throws KeeperException, InterruptedException {
        return setData("/", new byte[0], -1).getMtime();
    }
}
