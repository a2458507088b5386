/*
 * Owns one real ZooKeeper client for a connect string and session timeout, and fans its events out
 * to the virtual handles attached to it. Construction connects at once and starts a daemon thread.
 * Every five seconds that thread checks the session; when the check fails it closes the client,
 * reconnects and asks each attached handle to refresh its node watches. Disconnected and Expired
 * events only close the client and leave reconnection to the daemon. Events are then queued to
 * matching handles.
 */
package com.taobao.bulldozer.component.zookeeper;

import com.taobao.zookeeper.KeeperException;
import com.taobao.zookeeper.WatchedEvent;
import com.taobao.zookeeper.Watcher;
import com.taobao.zookeeper.ZooKeeper;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TODO 一个连接多个VirtualZooKeeper.
 */
public class ZooKeeperWrapper implements Watcher {

    private final Logger log = LoggerFactory.getLogger(ZooKeeperWrapper.class);

    /**
     * 实际ZK实例
     */
    private ZooKeeper zooKeeper;

    /**
     * ZK url
     */
    private String connectString;

    /**
     * session超时时间
     */
    private int sessionTimeout;

    /**
     * 该地址由ip（逗号分隔）和session超时时间拼装
     */
    private final String url;

    /**
     * 虚拟实例集
     */
    private final Set<VirtualZooKeeper<?>> zookeepers;

    /**
     * Server time minus local time in ms, measured at each connect. For example, server 1,000,500
     * and local 1,000,000 give 500.
     */
    private long timeSpacing = 0;

    /**
     * 是否连接上zk
     */
    private volatile boolean hasConnectZookeeper = false;

    /**
     * The delegated constructor connects and starts the daemon before this handle is added, so
     * events arriving during that connect are not queued to it.
     */
    ZooKeeperWrapper(VirtualZooKeeper<?> zooKeeper) {
        this(zooKeeper.getConnectString(), zooKeeper.getSessionTimeout());
        this.zookeepers.add(zooKeeper);
    }

    private ZooKeeperWrapper(String connectString, int sessionTimeout) {
        this.connectString = connectString;
        this.sessionTimeout = sessionTimeout;
        this.url = String.format("%s:%s", connectString, sessionTimeout);
        this.zookeepers = new CopyOnWriteArraySet<VirtualZooKeeper<?>>();
        // Connecting before starting the daemon means the daemon's first check normally sees a
        // client rather than null.
        this.connectZooKeeper(); // 连接ZK实例
        this.runDaemon(); // 启动守护
    }

    protected final void addVirtualZooKeeper(VirtualZooKeeper<?> virtualZooKeeper) {
        this.zookeepers.add(virtualZooKeeper);
    }

    private final Thread daemonThread = new Thread() {

        @Override
        public void run() {
            // An exception from the check or from restart skips that iteration's sleep, so the
            // next check follows at once. An interrupt is caught like any other exception, so the
            // loop runs until the JVM exits.
            while (true) {
                try {
                    if (!ZooKeeperWrapper.this.checkZookeeper()) {
                        log.info("zookeeper disconnet ,reconnect...");
                        restart();
                    }
                    TimeUnit.SECONDS.sleep(5);
                } catch (Exception e) {
                    log.error("daemonThread error", e);
                }
            }
        }
    };

    /**
     * 判断当前zookeeperwrapper是否有效
     */
    public final boolean checkZookeeper() {
        // Checks go cheapest first: the client exists and its state is alive; the state is exactly
        // CONNECTED; then the client's own server-alive check.
        if (null == zooKeeper || !zooKeeper.getState().isAlive()) {
            return false;
        }
        if (zooKeeper.getState() != ZooKeeper.States.CONNECTED) {
            return false;
        }

        return zooKeeper.checkZKServerAlive();
    }

    private void runDaemon() {
        daemonThread.setDaemon(true);
        daemonThread.setName("CheckZooKeeperThread-" + url);
        daemonThread.start();
    }

    private void connectZooKeeper() {
        // In the constructor the client is still null, so this never returns early there.
        if (checkZookeeper()) {
            return;
        }

        try {
            log.info("Connected to ZooKeeper:" + connectString);
            zooKeeper = new ZooKeeper(connectString, sessionTimeout, this);
            // Measured right after the client is created, possibly before the session is
            // connected. If getZKTime throws KeeperException, hasConnectZookeeper is not set on
            // this attempt.
            timeSpacing = zooKeeper.getZKTime() - System.currentTimeMillis();
            // Waits at most five times 5 ms while CONNECTING, then goes on in whatever state the
            // client is in. The flag is set even if the client is still connecting.
            int maxRetry = 5;
            while (zooKeeper.getState() == ZooKeeper.States.CONNECTING) {
                if (maxRetry-- > 0) {
                    log.warn("connect status:" + zooKeeper.getSessionId());
                    Thread.sleep(5);
                } else
                    break;
            }

            log.info("connect status:" + zooKeeper.getSessionId());
            hasConnectZookeeper = true;
        } catch (IOException ex) {
            log.error("Exception while connecting to ZooKeeper", ex);
        } catch (InterruptedException ex) {
            log.error("Exception while connecting to ZooKeeper", ex);
        } catch (KeeperException ex) {
            log.error("Exception while connecting to ZooKeeper", ex);
        }
    }

    /**
     * Throws only when no client was ever created; a closed client is returned as it is.
     */
    public final ZooKeeper getRealZooKeeper() throws KeeperException.ConnectionLossException {
        if (null == zooKeeper) {
            log.error("zookeeper is null");
            throw new KeeperException.ConnectionLossException();
        }

        return zooKeeper;
    }

    /**
     * Synchronized, so concurrent restarts run one after another. The loop body runs once, because
     * done is set unconditionally, and watches are refreshed only when the connected flag is true.
     */
    private synchronized void restart() {
        log.warn("Restarting zookeeper");

        boolean done = false;
        close();

        while (!done) {
            connectZooKeeper();
            log.warn("Restarting zookeeper：refreshNodes");
            if (hasConnectZookeeper) {
                for (VirtualZooKeeper<?> zookeeper : zookeepers) {
                    log.warn("refreshNode::" + zookeeper.getMeta().getServiceNode());
                    zookeeper.refreshNodesWatch();
                }
            }
            done = true;
        }
    }

    /**
     * The field keeps pointing at the closed client. That client is no longer CONNECTED, so the
     * daemon's next check fails and triggers a restart.
     */
    private void close() {
        try {
            log.warn("close zookeeper ...");
            if (null != zooKeeper) {
                zooKeeper.close();
            }
            log.warn("zookeeper closed");
        } catch (InterruptedException ex) {
            log.error("kill zookeeper", ex);
        }
    }

    /**
     * Only closes the client; reconnection waits for the daemon's next check, up to about five
     * seconds later.
     */
    private void handleDisconnected() {
        log.info("Handling a Disconnected message");
        log.error("Connection to ZooKeeper disconnected, reconnecting...");
        close();
    }

    private void handleExpired() {
        log.info("Handling an Expired message");
        log.error("Connection to ZooKeeper expired, reconnecting...");
        close();
    }

    public final void process(WatchedEvent event) {

        switch (event.getState()) {
            case Disconnected:
                handleDisconnected();
                break;
            case Expired:
                handleExpired();
                break;
        }

        // Node events reach only handles whose service node string appears in the event path. For
        // example, path "/svc/a/n1" reaches a handle with service node "/svc/a". State events
        // (type None) reach every handle, including after the close above.
        for (VirtualZooKeeper<?> zk : this.zookeepers) {
            if (event.getType() != Watcher.Event.EventType.None) {
                if (event.getPath().contains(zk.getServiceNode())) {
                    zk.eventQ.add(event);
                }
            } else {
                zk.eventQ.add(event);
            }
        }
    }

    /**
     * Asks the server for its time. On failure it uses local time plus the offset from the last
     * connect; for example, 2,000,000 plus 500 gives 2,000,500.
     */
    public long getGoalTime() {
        try {
            return getRealZooKeeper().getZKTime();
        } catch (InterruptedException e) {
            log.warn("getGoalTime", e);
        } catch (KeeperException e) {
            log.warn("getGoalTime", e);
        } catch (RuntimeException e) {
            log.warn("getGoalTime", e);
        }
        return System.currentTimeMillis() + timeSpacing;
    }
}
