package com.taobao.bulldozer;

import static org.junit.Assert.fail;

import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.bulldozer.network.server.NetworkServerConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;

/**
 * Starts a ZooKeeper server on loopback for a test class. Engines keep their threads for good, so
 * the server lives as long as the class's JVM.
 */
public abstract class ZooKeeperTestBase {

    protected static String connectString;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        // Port 0 lets the OS choose, and the chosen port is read back below. The 100 is the limit
        // of client connections.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        // One temp directory holds both the snapshots and the log. The tick is 2000 ms.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        connectString = "127.0.0.1:" + factory.getLocalPort();
    }

    protected static NetworkClientConfig clientConfig(String serviceName) {
        NetworkClientConfig config = new NetworkClientConfig();
        config.setServiceName(serviceName);
        config.setZooKeeperConnectString(connectString);
        return config;
    }

    protected static NetworkServerConfig serverConfig(String serviceName, int port) {
        NetworkServerConfig config = new NetworkServerConfig();
        config.setServiceName(serviceName);
        config.setZooKeeperConnectString(connectString);
        config.setIp("127.0.0.1");
        config.setPort(port);
        return config;
    }

    /**
     * A port that nothing listens on now.
     */
    public static int freePort() throws Exception {
        // Port 0 lets the OS choose. Closing the socket on return releases the port for the
        // caller.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to 20 seconds for a change that reaches the engines asynchronously.
     */
    public static void await(String what, Check check) throws InterruptedException {
        // The check always runs at least once. An exception from it counts as "not yet", so a
        // check that always throws ends in this timeout failure, not in its own exception. fail
        // throws AssertionError, which ends the loop.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
