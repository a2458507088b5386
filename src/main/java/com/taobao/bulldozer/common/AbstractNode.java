package com.taobao.bulldozer.common;

import com.taobao.bulldozer.component.client.Client;

/**
 * A node of the cluster, known by its id; subclasses hold its machines.
 */
public abstract class AbstractNode<C extends Client> {

    protected int id;

    /**
     * The id is the node number that servers bind to and that keys route to.
     */
    public AbstractNode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
