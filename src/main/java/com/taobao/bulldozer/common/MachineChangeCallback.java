/*
 * A one-method callback that receives a ZooKeeper WatchedEvent.
 */
package com.taobao.bulldozer.common;

import com.taobao.zookeeper.WatchedEvent;

public interface MachineChangeCallback {

  void process(WatchedEvent event);
}
