/*
 * Exercises the blacklist of unreachable machines. It checks that pinging removes only machines
 * that accept a connection, that concurrent adds while the list is being read keep every entry,
 * and that a cluster refresh empties the shared list. Reachability is arranged with a listening
 * ServerSocket for "up" and with a port from freePort for "down".
 */
package com.taobao.bulldozer.component.failure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.bulldozer.ZooKeeperTestBase;
import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.bulldozer.network.server.ServerEngine;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BlackListTest extends ZooKeeperTestBase {

    @Test
    public void pingTakesBackOnlyMachinesThatAnswer() throws Exception {
        // The shared static instance, also cleared by engine refreshes elsewhere, so this test
        // empties it when it finishes.
        BlackList blackList = BlackList.blackList;
        try (ServerSocket answering = new ServerSocket(0)) {
            // The open ServerSocket makes heartbreak's connect succeed for this machine.
            DefaultClient up = new DefaultClient("127.0.0.1", answering.getLocalPort(), 1, true);
            // freePort closes its socket before returning, so connections to this port are
            // refused.
            DefaultClient down = new DefaultClient("127.0.0.1", freePort(), 1, true);

            blackList.add(up);
            // Client.equals ignores readable, so this is the same machine and the size stays 1.
            blackList.add(new DefaultClient("127.0.0.1", answering.getLocalPort(), 1, false));
            assertEquals(1, blackList.getBlackListSize());
            assertEquals(List.of(up), blackList.getList());
            await("the answering machine leaves the list", () -> !blackList.contains(up));

            blackList.add(down);
            Thread.sleep(11000); // one ping tick, on the only entry
            assertTrue(blackList.contains(down));
            blackList.clear();
            assertEquals(0, blackList.getBlackListSize());
        }
    }

    @Test
    public void requestThreadsAddWhileOthersReadTheList() throws Exception {
        BlackList blackList = new BlackListContainer(); // the shared one is cleared by every cluster refresh
        int port = freePort(); // a ping tick in between keeps every entry
        List<Thread> adders = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Threads cover node ids 0–999, 1000–1999, 2000–2999 and 3000–3999, which gives 4000
            // unequal machines.
            int first = t * 1000;
            adders.add(new Thread(() -> {
                for (int nodeId = first; nodeId < first + 1000; nodeId++) {
                    blackList.add(new DefaultClient("127.0.0.1", port, nodeId, true));
                }
            }));
        }
        adders.forEach(Thread::start);
        // Iterates the list on this thread while the adders write, so a list that cannot be read
        // during writes fails here.
        while (adders.stream().anyMatch(Thread::isAlive)) {
            for (Client c : blackList.getList()) {
                c.getUrl();
            }
        }
        assertEquals(4000, blackList.getBlackListSize());
    }

    @Test
    public void clusterRefreshClearsTheList() throws Exception {
        DefaultClient machine = new DefaultClient("127.0.0.1", 1, 1, true);
        BlackList.blackList.add(machine);
        // Constructing a ServerEngine clears the shared list, as the next assertion shows.
        ServerEngine<DefaultClient> server = new ServerEngine<>(serverConfig("blacklist", 7401), new DefaultClientFactory());
        assertFalse(BlackList.blackList.contains(machine));

        BlackList.blackList.add(machine);
        server.bind(1, true);
        server.makeMachineAvailable();
        // The refresh after bind and makeMachineAvailable happens asynchronously, so the test
        // waits for it.
        await("a refresh clears the list", () -> BlackList.blackList.getBlackListSize() == 0);
    }
}
