/*
 * For one node id, keeps read and write clients in TreeMaps keyed by a long, so entries stay
 * sorted by key. The getters return the live maps, and the setters replace a whole map at once.
 */
package com.taobao.bulldozer.common;

import com.taobao.bulldozer.component.client.Client;

import java.util.TreeMap;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SecondlyHashMachineNode<C extends Client> extends AbstractNode{
  private TreeMap<Long, C> rMachine;
  private TreeMap<Long, C> wMachine;
  
  public SecondlyHashMachineNode(int id){
    super(id);
    this.id = id;
    this.rMachine = new TreeMap<Long, C>();
    this.wMachine = new TreeMap<Long, C>();
  }
  
  public TreeMap<Long, C> getrMachine() {
    return rMachine;
  }

  public void setrMachine(TreeMap<Long, C> rMachine) {
    this.rMachine = rMachine;
  }

  public TreeMap<Long, C> getwMachine() {
    return wMachine;
  }

  public void setwMachine(TreeMap<Long, C> wMachine) {
    this.wMachine = wMachine;
  }
  public String toString(){
    // reflectionToString prints every field by reflection, including inherited ones such as id and
    // both maps, in short class-name style.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
