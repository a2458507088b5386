package com.taobao.bulldozer.route;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.hash.StringRouteKey;
import com.taobao.bulldozer.hash.algorithm.HashFunction;

import java.util.Map;
import java.util.TreeMap;

/**
 * Consistent hashing: every node has the same number of points on a ring, and a key belongs to the
 * node of the first point at or after its hash.
 */
public class EqualNodeLocator<C extends Client> implements NodeLocator<C> {

    /**
     * Points of each node on the ring; one digest gives four of them.
     */
    private static final int POINTS_PER_NODE = 160;

    private final HashFunction<RouteKey<?>> hashFunction;
    private volatile Map<Integer, NamedNode<C>> nodes;
    private volatile TreeMap<Long, NamedNode<C>> ring;

    public EqualNodeLocator(Map<Integer, NamedNode<C>> nodes, HashFunction<RouteKey<?>> hashFunction) {
        this.hashFunction = hashFunction;
        setNodeAndCopies(nodes);
    }

    @Override
    public NamedNode<C> getPrimary(RouteKey<?> key) {
        // The volatile ring is read once, so a concurrent setNodeAndCopies cannot swap it between
        // the empty check and the lookup.
        TreeMap<Long, NamedNode<C>> ring = this.ring;
        if (ring.isEmpty()) {
            return null;
        }
        // The key's point is digest seed 0 as an unsigned long, the same scale as the ring keys.
        // The int from hash(key) would be negative for half of all keys.
        Map.Entry<Long, NamedNode<C>> point = ring.ceilingEntry(hashFunction.hash(hashFunction.computeMd5(key), 0));
        // A hash past the last point wraps to the first point, which makes the map a ring.
        return (point == null ? ring.firstEntry() : point).getValue();
    }

    @Override
    public NamedNode<C> getNode(int nodeId) {
        // This looks up the map last passed in, as given, with no routing.
        return nodes.get(nodeId);
    }

    @Override
    public void setNodeAndCopies(Map<Integer, NamedNode<C>> nodes) {
        TreeMap<Long, NamedNode<C>> ring = new TreeMap<>();
        for (NamedNode<C> node : nodes.values()) {
            // Each node takes 40 digests with 4 points each, 160 in all: node 3 hashes "3-0" to
            // "3-39".
            for (int i = 0; i < POINTS_PER_NODE / 4; i++) {
                byte[] digest = hashFunction.computeMd5(new StringRouteKey(node.getId() + "-" + i));
                for (int seed = 0; seed < 4; seed++) {
                    // When two nodes collide on a point, the node iterated later takes it.
                    ring.put(hashFunction.hash(digest, seed), node);
                }
            }
        }
        this.nodes = nodes;
        // The new ring is built aside and published with one volatile write, so getPrimary never
        // sees a half-built ring. An empty map gives an empty ring, and getPrimary then returns
        // null.
        this.ring = ring;
    }
}
