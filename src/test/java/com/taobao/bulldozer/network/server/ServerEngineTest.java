/*
 * Exercises the server engine against ZooKeeper: how a machine's status follows standby, available
 * and unavailable, how a callback sees another engine join, several engines in one JVM, how
 * refused ZooKeeper writes are reported, and how a lost session is replaced. Each status change
 * arrives through ZooKeeper, so the tests wait for it with await instead of asserting at once.
 */
package com.taobao.bulldozer.network.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.bulldozer.ZooKeeperTestBase;
import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.common.ServiceStatus;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.zookeeper.CreateMode;
import com.taobao.zookeeper.ZooDefs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServerEngineTest extends ZooKeeperTestBase {

    @Test
    public void machineStatusFollowsStandbyAvailableAndUnavailable() throws Exception {
        ServerEngine<DefaultClient> server = new ServerEngine<>(serverConfig("status", 7001), new DefaultClientFactory());
        server.bind(1, true);
        assertNotNull(server.getZooKeeper().exists("/status/available/1", false));

        server.makeMarkMachineStandby();
        await("STANDBY", () -> server.getSelfServiceStatus() == ServiceStatus.STANDBY);
        server.makeMachineAvailable();
        await("READABLE", () -> server.getSelfServiceStatus() == ServiceStatus.READABLE);
        // A readable machine is not also kept in the node's standby set.
        assertTrue(server.getSelfNode().getsMachine().isEmpty());
        server.makeMachineUnAvailable();
        // Unavailable does not mean gone: the machine falls back to WRITEABLE.
        await("WRITEABLE", () -> server.getSelfServiceStatus() == ServiceStatus.WRITEABLE);

        server.shutdown();
        // Shutdown removes both the member entry and the available entry, each named host:port.
        assertNull(server.getZooKeeper().exists("/status/members/1/127.0.0.1:7001", false));
        assertNull(server.getZooKeeper().exists("/status/available/1/127.0.0.1:7001", false));
    }

    @Test
    public void callbackSeesAMachineThatJoins() throws Exception {
        ServerEngine<DefaultClient> watcher = new ServerEngine<>(serverConfig("joins", 7002), new DefaultClientFactory());
        CountDownLatch joined = new CountDownLatch(1);
        // The callback runs on each membership event; it checks node 2's read set for a machine
        // equal to the joiner, which depends on DefaultClient comparing by value. Counting down a
        // latch that is already at zero does nothing, so later events are harmless.
        watcher.addCallback(event -> {
            if (watcher.getCurrentNodes().containsKey(2)
                    && watcher.getCurrentNodes().get(2).getrMachine().contains(new DefaultClient("127.0.0.1", 7003, 2, true))) {
                joined.countDown();
            }
        });

        ServerEngine<DefaultClient> joiner = new ServerEngine<>(serverConfig("joins", 7003), new DefaultClientFactory());
        joiner.bind(2, true);
        joiner.makeMachineAvailable();
        assertTrue(joined.await(20, TimeUnit.SECONDS));
        assertEquals(ServiceStatus.READABLE, joiner.getSelfServiceStatus());
    }

    @Test
    public void fiveEnginesRunInOneJvm() {
        // Five engines share the group "five" on ports 7011 to 7015; the test passes if none of
        // the constructors throws.
        for (int port = 7011; port <= 7015; port++) {
            new ServerEngine<>(serverConfig("five", port), new DefaultClientFactory());
        }
    }

    @Test
    public void refusedRegistrationsAreNotReportedAsDone() throws Exception {
        ServerEngine<DefaultClient> server = new ServerEngine<>(serverConfig("refused", 7021), new DefaultClientFactory());
        server.bind(2, true);
        // READ_ACL_UNSAFE makes the members node read-only, and version -1 matches any version, so
        // the machine's own entry under it cannot be created.
        server.getZooKeeper().setACL("/refused/members/2", ZooDefs.Ids.READ_ACL_UNSAFE, -1);
        server.makeMachineAvailable();
        // makeMachineAvailable does not throw when refused; it simply leaves no available entry
        // for the machine.
        assertNull("no machine joined, so none is available",
                server.getZooKeeper().exists("/refused/available/2/127.0.0.1:7021", false));

        server.getZooKeeper().setACL("/refused/available", ZooDefs.Ids.READ_ACL_UNSAFE, -1);
        // With /refused/available read-only, makeNodeAvailable reports the refusal in its returned
        // string, starting "Node:3 Error:", instead of throwing.
        assertTrue(server.makeNodeAvailable(3).startsWith("Node:3 Error:"));
        assertNull(server.getZooKeeper().exists("/refused/available/3", false));
    }

    @Test
    public void aSessionLostAfterAFailedFirstConnectIsRenewed() throws Exception {
        // the chroot node does not exist yet, so the first connect fails
        NetworkServerConfig config = serverConfig("renewed", 7031);
        // The suffix makes /chroot the engine's root, so its first connect fails until the admin
        // engine below creates that node.
        config.setZooKeeperConnectString(connectString + "/chroot");
        ServerEngine<DefaultClient> server = new ServerEngine<>(config, new DefaultClientFactory());
        ServerEngine<DefaultClient> admin = new ServerEngine<>(serverConfig("admin", 7032), new DefaultClientFactory());
        // A persistent node with null data and an open ACL is enough for the chroot to exist.
        admin.getZooKeeper().create("/chroot", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        await("connected", server::checkZookeeper);

        // Closing the session from outside; the await passes only once the engine holds a working
        // session again.
        server.getZooKeeper().close();
        await("a new session", server::checkZookeeper);
    }
}
