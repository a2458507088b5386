/*
 * Chooses one machine at random for reads or writes. The key's node comes from the locator, or a
 * node is looked up by id in the map. Both are swapped in by setNodeAndCopies. Every lookup
 * returns null when the node is absent or its set is empty.
 */
package com.taobao.bulldozer.route;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks a machine at random from the node's read or write set.
 */
public class RandomSecondlyRoute<C extends Client> implements SecondaryRoute<C> {

    /**
     * Starts empty, so the by-id lookups return null before the first setNodeAndCopies.
     */
    private volatile Map<Integer, NamedNode<C>> nodes = Collections.emptyMap();
    /**
     * Must be set before doConvertRead or doConvertWrite, which dereference it.
     */
    private volatile NodeLocator<C> locator;

    @Override
    public void setNodeAndCopies(Map<Integer, NamedNode<C>> nodes, NodeLocator<C> locator) {
        this.nodes = nodes;
        this.locator = locator;
    }

    @Override
    public C doConvertRead(RouteKey<?> key) {
        NamedNode<C> node = locator.getPrimary(key);
        return node == null ? null : pick(node.getrMachine());
    }

    @Override
    public C doConvertWrite(RouteKey<?> key) {
        NamedNode<C> node = locator.getPrimary(key);
        return node == null ? null : pick(node.getwMachine());
    }

    @Override
    public C doSecondConvertRead(int nodeId, RouteKey<?> key) {
        NamedNode<C> node = nodes.get(nodeId);
        // The key is ignored here; only the node id decides which node is used.
        return node == null ? null : pick(node.getrMachine());
    }

    @Override
    public C doSecondConvertWrite(int nodeId, RouteKey<?> key) {
        NamedNode<C> node = nodes.get(nodeId);
        return node == null ? null : pick(node.getwMachine());
    }

    private C pick(Set<C> machines) {
        // Copies the set on every call so that it can be indexed; with three machines, nextInt(3)
        // returns 0, 1 or 2 with equal chance.
        List<C> list = new ArrayList<>(machines);
        return list.isEmpty() ? null : list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }
}
