/*
 * Holds, for one node id, three client sets that toString labels READ, WRITE and STANDBY, plus an
 * availability flag. Each set is backed by a ConcurrentHashMap, so several threads can add and
 * remove through the returned sets without extra locking. The getters hand out the live sets, so
 * changes made through them show up in this node.
 */
package com.taobao.bulldozer.common;

import com.taobao.bulldozer.component.client.Client;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("rawtypes")
public class NamedNode<C extends Client> extends AbstractNode {

  private Set<C>                    rMachine  = Collections.newSetFromMap(new ConcurrentHashMap<C, Boolean>());
  private Set<C>                    wMachine  = Collections.newSetFromMap(new ConcurrentHashMap<C, Boolean>());
  private Set<C>                    sMachine  = Collections.newSetFromMap(new ConcurrentHashMap<C, Boolean>());
  private boolean                   available;

  public NamedNode(int id, boolean available){
    super(id);
    this.available = available;
  }
  
  public Set<C> getrMachine() {
    return rMachine;
  }

  public Set<C> getwMachine() {
    return wMachine;
  }
  
  public boolean isAvailable() {
    return available;
  }

  public void setAvailable(boolean isAvailable) {
    this.available = isAvailable;
  }

  public Set<C> getsMachine() {
    return sMachine;
  }

  @Override
  public String toString() {
    // Prints the sets in READ, WRITE, STANDBY order, each through the set's own toString.
    return "\n### Node " + this.id + " ###\n" + "READ:" + this.rMachine + "\n" + "WRITE:" + this.wMachine + "\n" + "STANDBY:" + this.sMachine + "\n" + "##########\n";
  }
}
