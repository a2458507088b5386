/*
 * Checks the Netty-backed server: handler registration, binding a node in ZooKeeper and serving
 * its port, shutdown closing the port and removing the member entry, a bind on a port already
 * taken, and the request decoder's handling of the message status. A DefaultClient pointed at the
 * server's host and port serves as a probe whose heartbreak call reports whether the port answers.
 */
package com.taobao.bulldozer.network.netty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.bulldozer.ZooKeeperTestBase;
import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.bulldozer.network.server.NettyBaseNetworkServer;
import com.taobao.bulldozer.protos.NorbertProtos.NorbertMessage;

import java.net.ServerSocket;

import org.junit.Test;

public class NettyServerTest extends ZooKeeperTestBase {

    @Test
    public void registersHandlersAndServesThePortUntilShutdown() throws Exception {
        int port = freePort();
        // This machine only probes the port; it is never registered.
        DefaultClient machine = new DefaultClient("127.0.0.1", port, 1, true);
        // The empty braces create an anonymous subclass with no overrides.
        NettyBaseNetworkServer server = new NettyBaseNetworkServer(serverConfig("netty", port),
                new DefaultClientFactory(), null, null) {
        };
        try {
            // A handler with no request message is refused with a NullPointerException before
            // anything is bound.
            server.registerHandler(null, null, message -> null);
            fail("the registry refuses a handler without a request message");
        } catch (NullPointerException expected) {
        }
        server.bind(1, true);
        assertNotNull(server.getZooKeeper().exists("/netty/available/1", false));
        // heartbreak returns true while something accepts connections on the port.
        assertTrue("the port is served", machine.heartbreak());

        server.shutdown();
        assertFalse("the port is closed", machine.heartbreak());
        assertNull(server.getZooKeeper().exists("/netty/members/1/127.0.0.1:" + port, false));
    }

    @Test
    public void aPortInUseLeavesTheNodeUnavailable() throws Exception {
        // Port 0 picks a free port, and the open socket keeps it taken until the try block ends.
        try (ServerSocket busy = new ServerSocket(0)) {
            NettyBaseNetworkServer server = new NettyBaseNetworkServer(serverConfig("busy", busy.getLocalPort()),
                    new DefaultClientFactory(), null, null) {
            };
            try {
                server.bind(1, true);
                fail("the port is in use");
            } catch (NetworkingException expected) {
            }
            // The failed bind leaves no available entry, so the node is never shown as serving.
            assertNull(server.getZooKeeper().exists("/busy/available/1", false));
        }
    }

    @Test
    public void decoderRefusesAMessageWithErrorStatus() throws Exception {
        RequestContextDecoder decoder = new RequestContextDecoder();
        // The decoder needs neither context nor channel here: an OK message decodes to null.
        assertNull(decoder.decode(null, null, NorbertMessage.newBuilder().setStatus(NorbertMessage.Status.OK).build()));
        try {
            decoder.decode(null, null, NorbertMessage.newBuilder().setStatus(NorbertMessage.Status.ERROR).build());
            fail("an ERROR message is refused");
        } catch (NetworkingException.InvalidMessageException expected) {
        }
    }
}
