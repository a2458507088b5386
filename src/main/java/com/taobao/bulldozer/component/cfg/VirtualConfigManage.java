/*
 * Implements ConfigManage on ZooKeeper. Each key is a persistent znode directly under CONFIG_NODE,
 * and the key's value is that znode's data. Every method builds the key path with the same format,
 * works through the ZooKeeper handle of the VirtualZooKeeper, and wraps any exception, including
 * missing nodes and interrupts, in InvalidClusterException.
 */
package com.taobao.bulldozer.component.cfg;

import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.zookeeper.VirtualZooKeeper;
import com.taobao.zookeeper.CreateMode;
import com.taobao.zookeeper.KeeperException;
import com.taobao.zookeeper.ZooDefs;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualConfigManage<C extends Client> implements ConfigManage {
  private final Logger log         = LoggerFactory.getLogger(VirtualConfigManage.class);
  public final String  CONFIG_NODE;
  private final VirtualZooKeeper<C>  client;
  public VirtualConfigManage(@Nonnull VirtualZooKeeper<C> client) {
    // For example, service node /svc gives /svc/config-center, and key a then lives at
    // /svc/config-center/a; a key containing a slash names a deeper znode whose parents put does
    // not create.
    this.CONFIG_NODE = client.getServiceNode() + "/" + CONFIG_PRE_PATH;
    this.client = client;
  }

  public boolean containsKey(String key) throws NetworkingException.InvalidClusterException {
    try {
      String path = String.format("%s/%s", CONFIG_NODE, key);
      // Calls exists without a watch; a non-null Stat means the znode is present.
      return this.client.getZooKeeper().exists(path, false) != null;
    } catch (Exception ex) {
      throw new NetworkingException.InvalidClusterException("create lock service failed!", ex);
    }
  }

  public byte[] get(final String key) throws NetworkingException.InvalidClusterException {
    try {
      String path = String.format("%s/%s", CONFIG_NODE, key);
      // Checking first lets a missing key return null instead of throwing, but a delete between
      // this check and getData still raises NoNodeException, which is wrapped.
      if (this.client.getZooKeeper().exists(path, false) == null) {
        return null;
      }
      // No watch is set, and the null Stat argument means version details are not returned.
      return this.client.getZooKeeper().getData(path, false, null);
    } catch (Exception ex) {
      throw new NetworkingException.InvalidClusterException(String.format("#GET# Config {%s} failed!###", key), ex);
    }
  }

  public void put(String key, byte[] value) throws NetworkingException.InvalidClusterException {
    try {
      // The parent must exist before a child can be created. Two callers racing here can both
      // reach create; the loser finds it made and goes on.
      if (this.client.getZooKeeper().exists(CONFIG_NODE, false) == null) {
        try {
          // The parent is created with no data and an open ACL.
          this.client.getZooKeeper().create(CONFIG_NODE, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException ex) {
          // made by the other caller
        }
      }
      String path = String.format("%s/%s", CONFIG_NODE, key);
      // Creates the key when absent and overwrites it otherwise; if another caller creates it
      // between the check and create, the NodeExistsException is wrapped and thrown.
      if (this.client.getZooKeeper().exists(path, false) == null) {
        this.client.getZooKeeper().create(path, value, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      } else {
        // Version -1 overwrites whatever version is stored.
        this.client.getZooKeeper().setData(path, value, -1);
      }
      // The value is logged as a byte array object, not as decoded text.
      log.info("#SET-CONFIG# Config {} = {} ###", key, value);
    } catch (Exception ex) {
      throw new NetworkingException.InvalidClusterException("create lock service failed!", ex);
    }
  }

  public void remove(String key) throws NetworkingException.InvalidClusterException {
    try {
      String path = String.format("%s/%s", CONFIG_NODE, key);
      // A missing key is a no-op, and nothing is logged.
      if (this.client.getZooKeeper().exists(path, false) != null) {
        // Version -1 deletes regardless of version; ZooKeeper refuses to delete a znode that has
        // children, and that failure is wrapped.
        this.client.getZooKeeper().delete(path, -1);
        log.info("#REMOVE# Config key={} ###", key);
      }
    } catch (Exception ex) {
      throw new NetworkingException.InvalidClusterException(String.format("#REMOVE# Config {%s} failed!###", key), ex);
    }
  }

}
