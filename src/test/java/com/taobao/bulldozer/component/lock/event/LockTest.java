/*
 * Checks distributed locks between two engines of the service "locks": a server that takes locks
 * and a client with its own ZooKeeper session that listens for them. Handlers record events in a
 * queue. The test waits up to 20 s for each event because events arrive from ZooKeeper watches
 * asynchronously. Each test uses its own lock names, because both engines and their locks live for
 * the whole class.
 */
package com.taobao.bulldozer.component.lock.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.bulldozer.ZooKeeperTestBase;
import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.bulldozer.component.lock.DistributionLock;
import com.taobao.bulldozer.network.client.DefaultClientEngine;
import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.bulldozer.network.server.ServerEngine;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class LockTest extends ZooKeeperTestBase {

    private static ServerEngine<DefaultClient> holder;
    private static DefaultClientEngine listener;

    /**
     * Records every event that reaches it.
     */
    static class Recorder extends LockEventHandler {
        /**
         * Filled by the engine's event delivery and drained by next on the test thread.
         */
        final BlockingQueue<LockEvent> events = new LinkedBlockingQueue<>();

        Recorder(String lockName, int timeoutMin) {
            super(lockName, timeoutMin);
        }

        @Override
        public void process(LockEvent.OnLockEvent event) {
            events.add(event);
        }

        @Override
        public void process(LockEvent.UnLockEvent event) {
            events.add(event);
        }

        @Override
        public void process(LockEvent.LockDataChangeEvent event) {
            events.add(event);
        }

        @Override
        public void process(LockEvent.LockTimeoutEvent event) {
            events.add(event);
        }

        LockEvent next() throws InterruptedException {
            // poll returns null after 20 s with no event, which fails the test instead of hanging
            // it.
            LockEvent event = events.poll(20, TimeUnit.SECONDS);
            if (event == null) {
                fail("no event for " + getLockName());
            }
            return event;
        }
    }

    /**
     * Records the first event that reaches it, then fails on it.
     */
    static class Failing extends Recorder {
        Failing(String lockName, int timeoutMin) {
            super(lockName, timeoutMin);
        }

        @Override
        public void process(LockEvent.OnLockEvent event) {
            super.process(event);
            // Throws after recording, so a test can tell the event arrived even though the handler
            // failed.
            throw new IllegalStateException("handler fails");
        }

        @Override
        public void process(LockEvent.LockTimeoutEvent event) {
            super.process(event);
            throw new IllegalStateException("handler fails");
        }
    }

    @BeforeClass
    public static void engines() {
        holder = new ServerEngine<>(serverConfig("locks", 7201), new DefaultClientFactory());
        NetworkClientConfig config = clientConfig("locks");
        config.setZooKeeperSessionTimeoutMillis(20000); // a session of its own, as in another process
        listener = new DefaultClientEngine(config);
    }

    private static String lockPath(String lockName) {
        // For example, "x" gives "/locks/" + LOCK_PRE_PATH + "/x", under the service name's root.
        return "/locks/" + DistributionLock.LOCK_PRE_PATH + "/" + lockName;
    }

    @Test
    public void listenerSeesLockDataAndUnlock() throws Exception {
        Recorder listened = new Recorder("x", 10);
        // The listener registers before the holder locks, so the first event it sees is
        // OnLockEvent.
        listener.addLockListener(listened);
        holder.addLock(new Recorder("x", 10));
        assertTrue(listened.next() instanceof LockEvent.OnLockEvent);

        try {
            // A second engine cannot take a lock that another engine holds.
            listener.addLock(new Recorder("x", 10));
            fail("x is held");
        } catch (NetworkingException.LockExistException expected) {
        }

        // Built on the holder's own session and lock path, so setData and unLock act as the owner.
        LockEvent held = new LockEvent("x", holder.getZooKeeper(), lockPath("x"));
        held.setData("data".getBytes());
        LockEvent changed = listened.next();
        assertTrue(changed instanceof LockEvent.LockDataChangeEvent);
        assertArrayEquals("data".getBytes(), changed.getData());

        held.unLock();
        assertTrue(listened.next() instanceof LockEvent.UnLockEvent);
        // Unlocking deletes the lock's znode.
        assertNull(holder.getZooKeeper().exists(lockPath("x"), false));
    }

    @Test
    public void lockTypeDecidesWhetherTheLockIsEphemeral() throws Exception {
        holder.addLock(new Recorder("ephemeral", 10));
        holder.addLock(new Recorder("persistent", 10), LockManage.LOCKTYPE.PERSISTENT);
        // ZooKeeper gives an ephemeral znode its owner session's id and a persistent one 0.
        assertNotEquals(0, holder.getZooKeeper().exists(lockPath("ephemeral"), false).getEphemeralOwner());
        assertEquals(0, holder.getZooKeeper().exists(lockPath("persistent"), false).getEphemeralOwner());
    }

    @Test
    public void removedListenerGetsNoMoreEvents() throws Exception {
        Recorder removed = new Recorder("removed", 10);
        Recorder kept = new Recorder("kept", 10);
        listener.addLockListener(removed);
        listener.addLockListener(kept);
        // Listeners are removed by lock name.
        listener.removeLockListener("removed");

        holder.addLock(new Recorder("removed", 10));
        holder.addLock(new Recorder("kept", 10));
        assertTrue(kept.next() instanceof LockEvent.OnLockEvent);
        // Checked only after kept has its event, which gives removed's event the same time to have
        // arrived.
        assertTrue(removed.events.isEmpty());
    }

    @Test
    public void aFailingHandlerCostsOnlyItsOwnEvent() throws Exception {
        Failing failing = new Failing("failing", 10);
        listener.addLockListener(failing);
        // The failing handler throws on OnLockEvent; the next lock shows that delivery to other
        // handlers goes on.
        holder.addLock(new Recorder("failing", 10));
        assertTrue(failing.next() instanceof LockEvent.OnLockEvent);

        Recorder after = new Recorder("after", 10);
        listener.addLockListener(after);
        holder.addLock(new Recorder("after", 10));
        assertTrue(after.next() instanceof LockEvent.OnLockEvent);
    }

    @Test
    public void lockThreadsLetTheJvmExit() {
        List<Thread> lockThreads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("LockManager[locks]")).collect(Collectors.toList());
        // Each engine contributes two threads with this name, so the two engines here give 4.
        assertEquals("two engines, two threads each", 4, lockThreads.size());
        assertTrue(lockThreads.stream().allMatch(Thread::isDaemon));
    }

    @Test
    public void countdownEndsInTimeoutEvent() throws Exception {
        Recorder handler = new Recorder("slow", 1);
        holder.addLock(handler);
        holder.addLock(new Failing("failing-timeout", 0));
        ((LockManage) holder).daemonThread.run();
        assertTrue(handler.events.stream().noneMatch(e -> e instanceof LockEvent.LockTimeoutEvent));
        ((LockManage) holder).daemonThread.run();
        assertTrue(handler.events.stream().anyMatch(e -> e instanceof LockEvent.LockTimeoutEvent));
    }
}
