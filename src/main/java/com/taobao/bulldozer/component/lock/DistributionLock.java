/*
 * Declares a distributed lock built on ZooKeeper. Taking a lock creates a node under the
 * LOCK_PRE_PATH child of a service node. Listeners registered per lock name receive lock, unlock,
 * data-change and timeout callbacks through a LockEventHandler. Acquisition fails with
 * LockExistException when the lock node is already present, and with InvalidClusterException on
 * cluster errors.
 */
package com.taobao.bulldozer.component.lock;

import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.lock.event.LockEventHandler;
import com.taobao.bulldozer.component.lock.event.LockManage;

/**
 * Description: 分布式锁接口
 */
public interface DistributionLock {

    /**
     * Fixed child name under the service node; lock paths take the form
     * serviceNode/lock-service/lockName.
     */
    public static final String LOCK_PRE_PATH="lock-service";


    /***
     * 带zookeeper的分布式锁，是通过临时节点来做Lock服务的。
     * 如果当前添加锁的Server和Lock的持有Server最终连接中断并超过session超时，
     * 则锁就会像session超时一样被释放
     * @param lockEventHandler
     */
    void addLock(LockEventHandler lockEventHandler) throws NetworkingException.LockExistException, NetworkingException.InvalidClusterException;

    /***
     * 按指定的锁类型（临时节点或持久节点）加锁
     * @param lockEventHandler
     * @param lockType
     */
    void addLock(LockEventHandler lockEventHandler,LockManage.LOCKTYPE lockType) throws NetworkingException.LockExistException, NetworkingException.InvalidClusterException;

    /***
     * 为一个锁添加一个监听，当指定锁被其他Server加锁或者解锁的时候，会触发LockEventHandler的回调，以供子类处理
     * @param lockEventHandler
     */
    void addLockListener(LockEventHandler lockEventHandler) throws NetworkingException.LockException;

    /***
     * 移除Lock的监听
     * @param lockName
     */
    void removeLockListener(final String lockName);


}
