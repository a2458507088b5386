/*
 * Runs two server engines in the group "routing" as nodes 1 and 2, plus a client engine reading
 * the same group, and checks that the client routes each key to the machines of the node it hashes
 * to. Membership reaches each engine through ZooKeeper, so every check that depends on a
 * propagated view is wrapped in await. The test then makes node 2's machine unavailable to show
 * reads and writes parting ways, and finally shuts the client down.
 */
package com.taobao.bulldozer.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.taobao.bulldozer.ZooKeeperTestBase;
import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.bulldozer.hash.StringRouteKey;
import com.taobao.bulldozer.network.server.ServerEngine;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ClientRoutingTest extends ZooKeeperTestBase {

    @Test
    public void clientRoutesKeysToMachinesOfTheirNode() throws Exception {
        ServerEngine<DefaultClient> server1 = new ServerEngine<>(serverConfig("routing", 7101), new DefaultClientFactory());
        ServerEngine<DefaultClient> server2 = new ServerEngine<>(serverConfig("routing", 7102), new DefaultClientFactory());
        server1.bind(1, true);
        server1.makeMachineAvailable();
        server2.bind(2, true);
        server2.makeMachineAvailable();
        DefaultClientEngine client = new DefaultClientEngine(clientConfig("routing"));
        // Each node's read set must hold its single machine before any routing is checked.
        await("both machines readable", () -> client.getCurrentNodes().get(1).getrMachine().size() == 1
                && client.getCurrentNodes().get(2).getrMachine().size() == 1);

        // The server computes its own placement, so comparing 40 keys here makes sure client and
        // servers hold the same ring before the assertions below rely on it.
        await("server 1 places keys as the client does", () -> {
            for (int i = 0; i < 40; i++) {
                StringRouteKey key = new StringRouteKey("key-" + i);
                if (server1.getNode(key).getId() != client.getNode(key).getId()) {
                    return false;
                }
            }
            return true;
        });

        Set<Integer> reached = new HashSet<>();
        StringRouteKey node2Key = null;
        // Forty keys must land on both nodes (checked at 57); node2Key keeps the last key placed
        // on node 2 for the failure checks below.
        for (int i = 0; i < 40; i++) {
            StringRouteKey key = new StringRouteKey("key-" + i);
            int nodeId = client.getNode(key).getId();
            assertEquals(nodeId, client.readableClient(key).getNodeId());
            assertEquals(nodeId, client.writeableClient(key).get(0).getNodeId());
            assertEquals(7100 + nodeId, client.readableClient(key).getPort());
            reached.add(nodeId);
            if (nodeId == 2) {
                node2Key = key;
            }
        }
        assertEquals(Set.of(1, 2), reached);
        // The explicit node id wins over the key's placement: node2Key hashes to node 2, yet
        // asking for node 1 gives the machine on 7101.
        assertEquals(7101, client.doSecondConvertRead(1, node2Key).getPort());
        assertEquals(7102, client.doSecondConvertWrite(2, node2Key).getPort());

        server2.makeMachineUnAvailable();
        // The await below reads this captured object, so it only sees membership changes made to
        // it in place.
        NamedNode<DefaultClient> node2 = client.getCurrentNodes().get(2);
        await("machine of node 2 leaves the read set", () -> node2.getrMachine().isEmpty());
        // Making the machine unavailable drops it from the read set only; it stays in the write
        // set, so writes to node 2 still reach 7102.
        assertEquals(7102, client.writeableClient(node2Key).get(0).getPort());
        try {
            // With the read set empty, routing by key throws rather than returning null.
            client.readableClient(node2Key);
            fail("node 2 has no readable machine");
        } catch (NetworkingException.NoMachineException expected) {
        }
        try {
            client.doSecondConvertRead(2, node2Key);
            fail("node 2 has no readable machine");
        } catch (NetworkingException.NoMachineException expected) {
        }

        client.shutdown();
        try {
            // After shutdown even node 1, which still has a machine, is refused.
            client.getNodeWithId(1);
            fail("a client that is shut down serves no view");
        } catch (NetworkingException.InvalidNodeException expected) {
        }
    }
}
