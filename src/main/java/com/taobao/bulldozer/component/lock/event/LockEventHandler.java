/*
 * Base class extended to react to one named lock. It stores the lock name and a timeout in
 * minutes, and offers one overridable callback per event type whose default only logs. LockManage
 * keys its handler and countdown maps by the trimmed name and seeds each countdown from the
 * timeout. It then passes events to the package-private dispatcher, which routes them to the
 * matching callback by runtime type.
 */
package com.taobao.bulldozer.component.lock.event;

import com.taobao.bulldozer.component.lock.event.LockEvent.LockDataChangeEvent;
import com.taobao.bulldozer.component.lock.event.LockEvent.LockTimeoutEvent;
import com.taobao.bulldozer.component.lock.event.LockEvent.OnLockEvent;
import com.taobao.bulldozer.component.lock.event.LockEvent.UnLockEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 指定Lock事件处理抽象
 */
public abstract class LockEventHandler {

    /**
     * Named after the base class, so log lines from every subclass share one logger.
     */
    final Logger log = LoggerFactory.getLogger(LockEventHandler.class);

    private String lockName;

    private int timeoutMin;

    /***
     * 锁定任务超时时间默认为10分钟，超时后会触发LockEvent.LockTimeoutEvent
     * @param lockName
     */
    public LockEventHandler(String lockName){
        this(lockName,10);
    }

    /***
     * 指定锁定任务超时时间（分钟），超时后会触发LockEvent.LockTimeoutEvent
     * @param lockName
     * @param timeoutMin
     */
    public LockEventHandler(String lockName,int timeoutMin){
        // Trimming makes " job " and "job" name the same lock node and map entry; a null name
        // throws NullPointerException here.
        this.lockName=lockName.trim();
        // Not range-checked. LockManage decrements a counter seeded with this value once a minute,
        // and a negative value never reaches zero, so no timeout event ever fires for it.
        this.timeoutMin = timeoutMin;
    }

    public int getTimeoutMin() {
        return timeoutMin;
    }

    public final String getLockName() {
        return lockName;
    }

    /***
     * 锁节点被删除（主动释放或session超时）后会被触发，通知所有监听Server
     * @param event
     */
    public void process(UnLockEvent event){
        log.info("\n\n###--->process **{}** Lock Service Name:[{}]###\n\n",event.getClass().getSimpleName(),event.getLockName());
    }

    /***
     * Server自身持有Lock的信息修改通过LockEvent.LockDataChangeEvent.getData获取
     * @param event
     */
    public void process(LockDataChangeEvent event) {
        log.info("\n\n###--->process **{}** Lock Service Name:[{}]###\n\n", event.getClass().getSimpleName(), event.getLockName());
    }

    /***
     * 锁持有时间超过超时时间后会被触发。
     * @param event
     */
    public void process(LockTimeoutEvent event) {
        log.info("\n\n###--->process **{}** Lock Service Name:[{}]###\n\n",event.getClass().getSimpleName(),event.getLockName());
    }

    /***
     * 锁节点被创建（加锁）后会被触发。
     * @param event
     */
    public void process(OnLockEvent event) {
        log.info("\n\n###--->process **{}** Lock Service Name:[{}]###\n\n",event.getClass().getSimpleName(),event.getLockName());
    }

    /**
     * Package-private and final, so only this package can route events and subclasses cannot
     * change the routing. Each subclass passes exactly one instanceof test, while a plain
     * LockEvent or null passes none and is dropped silently.
     */
    final void process(final LockEvent e){
        if(e instanceof OnLockEvent)
            process((OnLockEvent)e);
        if(e instanceof UnLockEvent)
            process((UnLockEvent)e);
        if(e instanceof LockDataChangeEvent)
            process((LockDataChangeEvent)e);
        if(e instanceof LockTimeoutEvent)
            process((LockTimeoutEvent)e);
    }
}
