/*
 * Unit tests with no ZooKeeper behind them: the MD5 hash a key is placed by, the ring that
 * EqualNodeLocator builds from node ids, RandomSecondlyRoute's pick from a node's read or write
 * set, and the parsing of host:port entries.
 */
package com.taobao.bulldozer.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.hash.StringRouteKey;
import com.taobao.bulldozer.hash.algorithm.MD5HashFunction;
import com.taobao.bulldozer.tools.UrlParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The rules that routing rests on: the hash, the ring, the pick of a machine, the machine entry.
 */
public class RoutingRulesTest {

    /**
     * Builds a map from each id to a NamedNode with empty machine sets; with no ids it gives an
     * empty map.
     */
    private static Map<Integer, NamedNode<DefaultClient>> nodes(int... ids) {
        Map<Integer, NamedNode<DefaultClient>> nodes = new HashMap<>();
        for (int id : ids) {
            nodes.put(id, new NamedNode<>(id, true));
        }
        return nodes;
    }

    @Test
    public void hashIsTheUnsignedValueOfTheFourBytesTheSeedSelects() {
        MD5HashFunction md5 = new MD5HashFunction();
        byte[] digest = md5.computeMd5(new StringRouteKey("")); // d41d8cd9 8f00b204 e9800998 ecf8427e
        // Seed 0 takes digest bytes 0 to 3 (d4 1d 8c d9) and puts byte 3 highest, giving
        // 0xd98c1dd4; seed 3 takes bytes 12 to 15 (ec f8 42 7e), giving 0x7e42f8ec. Returning a
        // long keeps values of 2^31 and above positive.
        assertEquals(0xd98c1dd4L, md5.hash(digest, 0));
        assertEquals(0x7e42f8ecL, md5.hash(digest, 3));
    }

    @Test
    public void ringSpreadsKeysAndMovesOnlyTheKeysOfARemovedNode() {
        MD5HashFunction md5 = new MD5HashFunction();
        // A locator with no nodes answers null rather than throwing.
        assertNull(new EqualNodeLocator<>(nodes(), md5).getPrimary(new StringRouteKey("k")));

        EqualNodeLocator<DefaultClient> locator = new EqualNodeLocator<>(nodes(1, 2, 3), md5);
        // A second locator built from an equal map must place every key the same way, so placement
        // depends on ids and hash alone, not on the instance.
        EqualNodeLocator<DefaultClient> again = new EqualNodeLocator<>(nodes(1, 2, 3), md5);
        Map<String, Integer> placed = new HashMap<>();
        Set<Integer> reached = new HashSet<>();
        for (int i = 0; i < 300; i++) {
            StringRouteKey key = new StringRouteKey("key-" + i);
            int id = locator.getPrimary(key).getId();
            assertEquals(id, again.getPrimary(key).getId());
            placed.put(key.getKey(), id);
            reached.add(id);
        }
        // Three hundred keys must reach all three nodes.
        assertEquals(Set.of(1, 2, 3), reached);

        // After node 3 is removed, each key that was elsewhere must keep its node; where node 3's
        // keys go is not checked.
        locator.setNodeAndCopies(nodes(1, 2));
        for (Map.Entry<String, Integer> e : placed.entrySet()) {
            int id = locator.getPrimary(new StringRouteKey(e.getKey())).getId();
            if (e.getValue() != 3) {
                assertEquals(e.getValue().intValue(), id);
            }
        }
    }

    @Test
    public void randomRoutePicksFromTheReadOrWriteSet() {
        Map<Integer, NamedNode<DefaultClient>> nodes = nodes(1);
        DefaultClient writer = new DefaultClient("127.0.0.1", 1, 1, false);
        // Node 1 gets a machine in its write set only, so its read set stays empty.
        nodes.get(1).getwMachine().add(writer);
        RandomSecondlyRoute<DefaultClient> route = new RandomSecondlyRoute<>();
        route.setNodeAndCopies(nodes, new EqualNodeLocator<>(nodes, new MD5HashFunction()));

        StringRouteKey key = new StringRouteKey("k");
        // An empty read set gives null, both by key here and by explicit node id at 328.
        assertNull(route.doConvertRead(key));
        assertSame(writer, route.doConvertWrite(key));
        assertNull(route.doSecondConvertRead(1, key));
        assertSame(writer, route.doSecondConvertWrite(1, key));
        // An id with no node in the map also gives null instead of throwing.
        assertNull(route.doSecondConvertWrite(2, key));
    }

    @Test
    public void machineEntryIsHostColonPort() throws Exception {
        // The entry splits at the colon into the host and the port as an Integer.
        UrlParser.Entry<String, Integer> entry = UrlParser.parseUrl("localhost:7001");
        assertEquals("localhost", entry.getKey());
        assertEquals(Integer.valueOf(7001), entry.getValue());
        // A missing port, an empty host and a port that is not a number are each refused with
        // InvalidConfigException.
        for (String bad : new String[] { "localhost", ":7001", "localhost:port" }) {
            try {
                UrlParser.parseUrl(bad);
                fail(bad + " is no machine entry");
            } catch (NetworkingException.InvalidConfigException expected) {
            }
        }
    }
}
