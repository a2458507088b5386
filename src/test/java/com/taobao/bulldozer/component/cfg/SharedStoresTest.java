/*
 * Checks that state written through one engine is visible through another engine of the same
 * service: config entries, versioned schemas, and the time reported by getGoalTime. One server and
 * one client are built once and shared by every test, and each test uses its own key or path so
 * that the tests do not collide.
 */
package com.taobao.bulldozer.component.cfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.bulldozer.ZooKeeperTestBase;
import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.bulldozer.network.client.DefaultClientEngine;
import com.taobao.bulldozer.network.server.ServerEngine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The config centre, the schema store and the ZooKeeper clock, as a server and a client share them.
 */
public class SharedStoresTest extends ZooKeeperTestBase {

    /**
     * Static and built once for the class; neither engine is shut down.
     */
    private static ServerEngine<DefaultClient> server;
    private static DefaultClientEngine client;

    @BeforeClass
    public static void engines() {
        server = new ServerEngine<>(serverConfig("stores", 7301), new DefaultClientFactory());
        client = new DefaultClientEngine(clientConfig("stores"));
    }

    @Test
    public void configPutByOneEngineIsReadByAnother() throws Exception {
        ConfigManage config = server.getConfigManage();
        // Relies on the fresh ZooKeeper started by the base class, where "colour" does not exist
        // yet.
        assertNull(config.get("colour"));
        assertFalse(config.containsKey("colour"));

        config.put("colour", "red".getBytes());
        // The value is written through the server and read through the client, so it must pass
        // through ZooKeeper rather than a local copy.
        assertArrayEquals("red".getBytes(), client.getConfigManage().get("colour"));
        // A second put replaces the first value instead of failing on an existing key.
        config.put("colour", "blue".getBytes());
        assertArrayEquals("blue".getBytes(), client.getConfigManage().get("colour"));
        assertTrue(client.getConfigManage().containsKey("colour"));

        // Removal works from either side; the server sees the key gone afterwards.
        client.getConfigManage().remove("colour");
        assertFalse(config.containsKey("colour"));
        assertNull(config.get("colour"));
    }

    @Test
    public void schemaVersionsAreKeptInOrder() throws Exception {
        server.setSchema("v0".getBytes());
        server.setSchema("v1".getBytes());
        // Versions count from 0 in the order they were set, and -1 asks for the latest, so "v1"
        // here and "v0" at 0.
        assertArrayEquals("v1".getBytes(), server.loadSchemaDefination(-1));
        assertArrayEquals("v0".getBytes(), server.loadSchemaDefination(0));
        assertArrayEquals("v1".getBytes(), client.loadSchemaDefination(-1));
        assertArrayEquals("v0".getBytes(), client.loadSchemaDefination(0));
        try {
            // Only versions 0 and 1 exist, so asking for 7 must throw.
            client.loadSchemaDefination(7);
            fail("there is no version 7");
        } catch (RuntimeException expected) {
        }
        try {
            client.setSchema("v2".getBytes());
            // Setting a schema is a server operation; the client engine refuses it.
            fail("a client stores no schema");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void goalTimeIsTheZooKeeperServersClock() throws Exception {
        String path = "/stores/clock";
        // A persistent znode with no data, used only to read the ZooKeeper server's timestamps.
        server.getZooKeeper().create(path, null, com.taobao.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE,
                com.taobao.zookeeper.CreateMode.PERSISTENT);
        // ctime and the later mtime come from the ZooKeeper server's clock and bracket the moment
        // getGoalTime is called.
        long before = server.getZooKeeper().exists(path, false).getCtime();
        // The 20 ms sleeps on each side keep the three readings apart, so the check is not settled
        // by equal timestamps alone.
        Thread.sleep(20);
        long goal = client.getGoalTime();
        Thread.sleep(20);
        long after = server.getZooKeeper().setData(path, null, -1).getMtime();
        assertTrue(before + " <= " + goal + " <= " + after, before <= goal && goal <= after);
    }
}
