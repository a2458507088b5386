/*
 * A Client that keeps its own copy of the readable flag so toString can print the URL followed by
 * R/W when readable or W otherwise.
 */
package com.taobao.bulldozer.common;

import com.taobao.bulldozer.component.client.Client;

@SuppressWarnings("all")
public class Machine extends Client {

  private boolean readable;

  public Machine(String url, int port, int nodeId,boolean readable) {
    super(url, port, nodeId,readable);
    this.readable=readable;
  }

  public String toString() {
    return getUrl() + (readable?" R/W":" W");
  }
}
