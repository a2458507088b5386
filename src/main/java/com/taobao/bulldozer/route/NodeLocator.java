package com.taobao.bulldozer.route;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;

import java.util.Map;

/**
 * Finds the node that a key belongs to.
 */
public interface NodeLocator<C extends Client> {

    /**
     * The key's node, or null when there is no node.
     */
    NamedNode<C> getPrimary(RouteKey<?> key);

    /**
     * The node with that id from the last map given to setNodeAndCopies; the key plays no part.
     */
    NamedNode<C> getNode(int nodeId);

    /**
     * Takes a new set of nodes and lays the keys out over it anew.
     */
    void setNodeAndCopies(Map<Integer, NamedNode<C>> nodes);
}
