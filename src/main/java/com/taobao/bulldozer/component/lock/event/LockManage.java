/*
 * Implements DistributionLock on ZooKeeper, with the client supplied by a subclass through
 * getZooKeeper. Locks are nodes named serviceNode/lock-service/lockName. addLock creates such a
 * node, addLockListener watches one held elsewhere, and both register a LockEventHandler and a
 * countdown in minutes under that name. Notifications passed to processEvent become OnLock,
 * DataChange and UnLock events, queued for one pool thread that calls the handler; each of those
 * three paths also re-walks the lock tree to re-arm watches. A second pool thread ticks every
 * minute, counting down and calling the timeout callback directly once a count is zero.
 */
package com.taobao.bulldozer.component.lock.event;

import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.lock.DistributionLock;
import com.taobao.bulldozer.component.lock.event.LockEvent.LockDataChangeEvent;
import com.taobao.bulldozer.component.lock.event.LockEvent.OnLockEvent;
import com.taobao.bulldozer.component.lock.event.LockEvent.UnLockEvent;
import com.taobao.zookeeper.CreateMode;
import com.taobao.zookeeper.KeeperException;
import com.taobao.zookeeper.WatchedEvent;
import com.taobao.zookeeper.Watcher;
import com.taobao.zookeeper.ZooDefs;
import com.taobao.zookeeper.ZooKeeper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 分布式锁的实现
 */
public abstract class LockManage implements DistributionLock {

    private final Logger log = LoggerFactory.getLogger(LockManage.class);

    /**
     * Handlers keyed by trimmed lock name; only names present here get queued events or timeout
     * callbacks.
     */
    private final Map<String,LockEventHandler> listener;

    /**
     * For serviceNode "/app" this is "/app/lock-service", and every lock path is this value plus
     * "/" and the lock name.
     */
    private final String LOCK_SERVICE_NODE;

    /**
     * Minutes left per lock name before its timeout callback. It is reset each time a lock
     * creation is seen, removed on unlock or listener removal, and left at 0 after firing, so the
     * callback repeats every minute until then.
     */
    private final Map<String,AtomicInteger> process ;

    private final ScheduledThreadPoolExecutor execPool ;

    /**
     * Unbounded hand-off from processEvent to the event-loop thread, so handler code never runs
     * inside the notification path.
     */
    private final LinkedBlockingQueue<LockEvent> events;

    private final String serviceName;

    protected LockManage(final String serviceNode){
        this.listener = new ConcurrentHashMap<String,LockEventHandler>();
        // Every slash is stripped, so "/app/sub" becomes "appsub"; this value only labels threads
        // and log lines.
        this.serviceName=serviceNode.replace("/","");
        this.LOCK_SERVICE_NODE = serviceNode+"/"+DistributionLock.LOCK_PRE_PATH;
        this.process = new ConcurrentHashMap<String,AtomicInteger>();
        // Two daemon threads: one runs the minute tick and the other is taken over by the event
        // loop below until it is interrupted.
        this.execPool = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "LockManager["+serviceName+"]");
                t.setDaemon(true);
                return t;
            }
        });
        this.events = new LinkedBlockingQueue<LockEvent>();
        // Must come last because the tick and the loop read listener, process and events, all
        // assigned above. daemonThread is a field initializer, so it is already set before this
        // body runs.
        runDaemon();
    }

    private void runDaemon(){
        // daemonThread is handed to the pool as a Runnable and is never started itself, so its run
        // method executes on a pool thread.
        daemonThread.setDaemon(true);
        daemonThread.setName("CheckTimeoutThread");
        // The initial delay is 0, so the first tick runs at once. A countdown seeded with 10
        // reaches 0 after ten ticks and fires on the eleventh, 10 to 11 minutes after seeding
        // depending on where the seed fell between ticks.
        execPool.scheduleAtFixedRate(daemonThread,0,1, TimeUnit.MINUTES);
        execPool.execute(new Runnable() {
            @Override
            public void run() {
                while(true){
                    try {
                        // The 3-second poll bounds each wait; the loop ends only on an interrupt.
                        LockEvent e = events.poll(3, TimeUnit.SECONDS);
                        if(e!=null)
                            listener.get(e.getLockName()).process(e);
                    } catch (InterruptedException e) {
                        log.error("process listener error",e);
                        return;
                    } catch (RuntimeException e) {
                        // A listener removed after its event was queued, or a handler that throws,
                        // costs that one event only.
                        log.error("process listener error",e);
                    }
                }
            }
        });
    }

    // 每分钟递减各锁剩余时间，减到0后触发超时事件
    final Thread daemonThread = new Thread(){
        // One tick logs every countdown, then decrements values above 0 and fires the timeout
        // callback for values equal to 0. A value reaches 0 on one tick and fires on the next.
        // ConcurrentHashMap iteration tolerates entries added or removed by other threads during
        // the loop.
        @Override
        public void run() {
            if(process.size()>0){
                StringBuilder sb= new StringBuilder("\n### ").append(serviceName).append(" Process Queue###");
                for(Map.Entry<String,AtomicInteger> e:process.entrySet()){
                    sb.append(String.format("\n  %12s : %smin", e.getKey(), e.getValue().get()));
                }
                sb.append("\n##################\n");
                log.info(sb.toString());
                for(Map.Entry<String,AtomicInteger> e:process.entrySet()){
                    // Negative values match neither branch and are left untouched.
                    if(e.getValue().get()>0){
                        e.getValue().decrementAndGet();
                    }else if(e.getValue().get()==0){
                        log.debug(String.format("\n\n###--->Triggle **LockTimeoutEvent** Service :[%s] Lock:[%s]###\n\n",serviceName,e.getKey()));
                        try {
                            // Runs on the tick thread, not the event queue. An entry with no
                            // handler, or a handler that throws, is logged here, so later entries
                            // and ticks of this fixed-rate task go on.
                            listener.get(e.getKey()).process(
                                    new LockEvent.LockTimeoutEvent(e.getKey(), getZooKeeper(), String.format("%s/%s",LOCK_SERVICE_NODE,e.getKey())));
                        } catch (KeeperException.ConnectionLossException ex) {
                            log.error("zookeeper is null",ex);
                        } catch (RuntimeException ex) {
                            log.error("process timeout error",ex);
                        }
                    }
                }
            }
        }
    };

    @Override
    public synchronized void addLock(LockEventHandler lockEventHandler) throws NetworkingException.LockExistException, NetworkingException.InvalidClusterException {
        // Defaults to EPHEMERAL, so the lock node disappears when this server's session ends.
        addLock(lockEventHandler,LOCKTYPE.EPHEMERAL);
    }

    @Override
    public synchronized void addLock(LockEventHandler lockEventHandler, LOCKTYPE lockType) throws NetworkingException.LockExistException, NetworkingException.InvalidClusterException {
        CreateMode mode=null;
        // A null lockType throws NullPointerException from the switch itself; with the two current
        // constants the default branch is unreachable.
        switch (lockType){
            case EPHEMERAL:
                mode = CreateMode.EPHEMERAL;
                break;
            case PERSISTENT:
                mode =  CreateMode.PERSISTENT;
                break;
            default:
                throw  new IllegalArgumentException("invalid lock type");
        }

        try {
            // Creates the lock-service parent first, because ZooKeeper will not create a child
            // under a missing parent.
            ensureLock();
            final String path = String.format("%s/%s",LOCK_SERVICE_NODE,lockEventHandler.getLockName());
            // The true flag also arms a watch. Another server can still create the node between
            // this check and the create below, and the NodeExistsException catch turns that race
            // into the same LockExistException.
            if(getZooKeeper().exists(path,true)!=null){
                throw  new NetworkingException.LockExistException(String.format("%s is exist!",lockEventHandler.getLockName()));
            }
            // The node's existence is the lock; its data starts null and holds only what handlers
            // later write through LockEvent.setData.
            getZooKeeper().create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
            // Arms a data watch on the new node, so later writes come back as NodeDataChanged and
            // become LockDataChangeEvent.
            getZooKeeper().getData(path,true,null);
            log.info(String.format("\n\n###<---Add **LockListener** Lock Service Name:[%s]###\n\n",lockEventHandler.getLockName()));
            // Handler and countdown are stored only after the node exists, so a failed acquisition
            // leaves no listener behind.
            listener.put(lockEventHandler.getLockName(),lockEventHandler);
            process.put(lockEventHandler.getLockName(),new AtomicInteger(lockEventHandler.getTimeoutMin()));
        } catch (KeeperException.ConnectionLossException ex) {
            // ConnectionLossException is a KeeperException subclass, so it must be caught before
            // the general KeeperException below.
            throw new NetworkingException.InvalidClusterException("create lock service failed!",ex);
        } catch (KeeperException.NodeExistsException ex){
            throw  new NetworkingException.LockExistException(String.format("%s is exist!",lockEventHandler.getLockName()));
        } catch (InterruptedException ex){
            throw new NetworkingException.InvalidClusterException("create lock service failed!", ex);
        } catch (KeeperException ex){
            throw new NetworkingException.InvalidClusterException("create lock service failed!", ex);
        }
    }

    private void ensureLock() throws KeeperException,InterruptedException{
        this.log.debug(String.format("Ensuring %s exists",LOCK_SERVICE_NODE));
        if (getZooKeeper().exists(LOCK_SERVICE_NODE,true) == null) {
            try {
                getZooKeeper().create(LOCK_SERVICE_NODE, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ex) {
                // another server created it first
            }
        }
    }

    /**
     * Entry point for ZooKeeper notifications. A SyncConnected state first re-walks the whole lock
     * tree to re-arm watches. Node events under LOCK_SERVICE_NODE then become queued handler
     * events, and the event's own path is watched again at the end, because ZooKeeper watches fire
     * only once.
     */
    public void processEvent(final WatchedEvent event) {
        switch (event.getState()){
            case SyncConnected:
                handlerEventListener(LOCK_SERVICE_NODE);
                break;
        }
        // Connection-state events carry no path and stop here. The test uses contains, not
        // startsWith, so any path containing the lock prefix passes.
        if(StringUtils.isEmpty(event.getPath()) || !event.getPath().contains(LOCK_SERVICE_NODE)) return;
        String lockName;
        switch (event.getType()) {
            case NodeDataChanged:
                // Derives the lock name: "/app/lock-service/job1" minus the prefix is "/job1", and
                // removing the slashes leaves "job1".
                lockName = event.getPath().replace(LOCK_SERVICE_NODE,"").replace("/","");
                handlerLockDataChange(lockName, event.getPath());
                break;
            case NodeDeleted:
                lockName = event.getPath().replace(LOCK_SERVICE_NODE,"").replace("/","");
                handleUnLockEvent(lockName, event.getPath());
                break;
            case NodeCreated:
                // For a lock node, a data watch is armed before the OnLockEvent is raised.
                // Creation of the lock-service parent itself breaks out of the switch and raises
                // nothing.
                if(!event.getPath().equals(LOCK_SERVICE_NODE)){
                    try {
                        getZooKeeper().getData(event.getPath(), true, null);
                    } catch (Exception e) {
                        log.error("handlerEventListener error",e);
                    }
                }else if(event.getPath().equals(LOCK_SERVICE_NODE)){
                    break;
                }
                lockName = event.getPath().replace(LOCK_SERVICE_NODE,"").replace("/","");
                handlerOnLock(lockName, event.getPath());
                break;
            default:
                break;
        }
        // Reached after every case, including the break for the parent node. exists also accepts a
        // deleted path and leaves a watch that fires when the path is created again.
        if(event.getState()== Watcher.Event.KeeperState.SyncConnected){
            try {
                getZooKeeper().exists(event.getPath(),true);
            } catch (KeeperException.ConnectionLossException e) {
                log.error("handlerEventListener error",e);
            } catch (KeeperException e) {
                log.error("handlerEventListener error",e);
            } catch (InterruptedException e) {
                log.error("handlerEventListener error", e);
            }
        }
    }

    private void handlerOnLock(final String lockName,final String path){
        log.debug(String.format("\n\n###--->Triggle **OnLockEvent** Service :[%s] Lock:[%s]###\n\n",serviceName,lockName));
        if(listener.containsKey(lockName))
            try {
                // getZooKeeper is called only to fill the event. A ConnectionLossException there
                // drops the event, but the countdown below is still restarted.
                events.add(new OnLockEvent(lockName, getZooKeeper(), path));
            } catch (KeeperException.ConnectionLossException e) {
                log.error("zookeeper is null",e);
            }
        // The countdown restarts on every creation seen, including this server's own addLock,
        // replacing the value stored there. Names without a handler get no countdown, only the
        // warning.
        if(listener.containsKey(lockName))
            process.put(lockName, new AtomicInteger(listener.get(lockName).getTimeoutMin()));
        else
            log.warn("{} timeout",lockName);
        log.info("[{}]Process {} Listener:{} Process:{}",serviceName, lockName,listener.keySet(),process.keySet());
        handlerEventListener(LOCK_SERVICE_NODE);
    }

    /**
     * Data changes leave the countdown alone; only a creation restarts it and only a deletion
     * removes it.
     */
    private void handlerLockDataChange(final String lockName,final String path){
        log.debug(String.format("\n\n###--->Triggle **LockDataChangeEvent** Service :[%s] Lock:[%s]###\n\n",serviceName,lockName));
        if(listener.containsKey(lockName))
            try {
                events.add(new LockDataChangeEvent(lockName, getZooKeeper(), path));
            } catch (KeeperException.ConnectionLossException e) {
                log.error("zookeeper is null",e);
            }
        handlerEventListener(LOCK_SERVICE_NODE);
    }

    private void handleUnLockEvent(final String lockName,final String path){
        log.debug(String.format("\n\n###--->Triggle **UnLockEvent** Service :[%s] Lock:[%s]###\n\n",serviceName,lockName));
        if(listener.containsKey(lockName))
            try {
                events.add(new UnLockEvent(lockName, getZooKeeper(), path));
            } catch (KeeperException.ConnectionLossException e) {
                log.error("zookeeper is null",e);
            }
        // Removing the countdown stops timeout callbacks for a released lock, whether or not a
        // handler is registered.
        process.remove(lockName);
        log.info("Process {} Listener:{} Process:{}",lockName,listener.keySet(),process.keySet());
        handlerEventListener(LOCK_SERVICE_NODE);
    }

    /**
     * Walks the subtree depth-first. exists arms an existence watch on each node, getChildren a
     * child watch on each node that exists, and getData a data watch on nodes without children, so
     * all watches are set again after each event. Recursion depth equals the tree depth.
     */
    private void handlerEventListener(final String path){
        try{
            //注册一次监听
            if(getZooKeeper().exists(path,true)!=null){
                List<String> _members = getZooKeeper().getChildren(path,true);
                if( _members.size() > 0 ){
                    for(String s:_members){
                        handlerEventListener(String.format("%s/%s",path,s));
                    }
                }else{
                    // A lock-service parent with no locks also gets a data watch here, since at
                    // that moment it is a leaf.
                    getZooKeeper().getData(path,true,null);
                }
            }
        }catch (KeeperException.SessionExpiredException e){
            log.warn("Ignore this excetpion, process lock , session timeout: {}",e.getMessage());
        }catch (KeeperException.NoNodeException e){
            // A node deleted between exists and getChildren or getData lands here and is only
            // logged.
            log.warn("Ignore this excetpion, process lock , no node: {}",e.getMessage());
        } catch (KeeperException e) {
            log.error("handlerEventListener error",e);
        } catch (InterruptedException e) {
            log.error("handlerEventListener error",e);
        }
    }

    /**
     * Watches a lock that another server may hold. If its node already exists, a data watch is
     * armed and the countdown starts now; otherwise only the handler is stored, and the countdown
     * starts once handlerOnLock sees the node created.
     */
    @Override
    public synchronized void addLockListener(LockEventHandler handler) throws NetworkingException.LockException {
        try {
            ensureLock();
            final String path  = String.format("%s/%s",LOCK_SERVICE_NODE,handler.getLockName());
            log.info(String.format("\n\n###<---Add **LockListener** [%s]Lock Name:[%s]###\n\n",serviceName,handler.getLockName()));
            if(getZooKeeper().exists(path,true)!=null ){
                getZooKeeper().getData(path,true,null);
                process.put(handler.getLockName(), new AtomicInteger(handler.getTimeoutMin()));
            }
            listener.put(handler.getLockName(),handler);
        } catch (Exception ex) {
            // Every failure, including the ConnectionLossException from getZooKeeper, is wrapped
            // in LockException.
            throw new NetworkingException.LockException("add lock service listener failed!", ex);
        }
    }

    @Override
    public synchronized void removeLockListener(final String lockName) {
        // Only local state is dropped: no node is deleted and armed watches still fire, but the
        // events they raise are no longer queued for this name.
        process.remove(lockName);
        listener.remove(lockName);
    }

    /**
     * Called again for each ZooKeeper operation and never stored in a field, so whichever client
     * the subclass returns at that moment is used. The tick and the queuing handlers log its
     * ConnectionLossException as "zookeeper is null".
     */
    public abstract ZooKeeper getZooKeeper() throws KeeperException.ConnectionLossException;

    /**
     * addLock maps these one-to-one onto CreateMode. A PERSISTENT node outlives the session and
     * stays locked until unLock deletes it.
     */
    public enum LOCKTYPE{
        PERSISTENT,
        EPHEMERAL
    }

}
