package com.taobao.bulldozer.component.failure;

import com.taobao.bulldozer.component.client.Client;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* Description:  管理Client黑名单
 */
public final class BlackListContainer implements BlackList {

	/**
	 * Client blacklist with a background ping that removes clients once they answer.
	 */
	private final Logger log = LoggerFactory
			.getLogger(BlackListContainer.class);

	private final CopyOnWriteArrayList<Client> _blackList = new CopyOnWriteArrayList<Client>();

	private final ScheduledThreadPoolExecutor scheduledExecutorService = new ScheduledThreadPoolExecutor(
			1, new ThreadFactory() {

				private final AtomicLong count = new AtomicLong();

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setName("BlackList-Ping-Thread-" + count.incrementAndGet());
					return t;
				}
			});
	/**
	 * Keeps the ping pass and clear apart; add, contains and size do not take this lock, as the
	 * list itself is safe across threads.
	 */
	private final Object lock = new Object();
	{
		// 每10秒随机挑一个黑名单Client做心跳检测，成功则移出黑名单
		scheduledExecutorService.scheduleAtFixedRate(
				new Runnable() {
					public void run() {
						try {
							synchronized (lock) {
								// Picks one random entry per 10-second tick, so with 5 blacklisted
								// clients each one is pinged about every 50 seconds on average.
								if (_blackList.size() > 0) {
									Client c = _blackList.get(RandomUtils
											.nextInt(_blackList.size()));
									if (c != null) {
										// Only a successful heartbreak removes the client; a
										// failed ping leaves it for a later tick.
										if (c.heartbreak()) {
											_blackList.remove(c);
											log.error(
													"remove {} from blacklist.Retained blackList size {}",
													c.getUrl(),
													_blackList.size());
										} else {
											log.error(String.format(
													"ping %s failed",
													c.getUrl()));
										}
									}
								}
							}
						} catch (Exception e) {
							log.error("Blacklist error : ", e);
						}
					}
				}, 0, 10, TimeUnit.SECONDS);
	}
	
	@Override
	public void add(Client c) {
		// Duplicate adds are ignored, so a client appears at most once as judged by its equals.
		if (_blackList.addIfAbsent(c)) {
			log.warn("add {} to blacklist.", c.getUrl());
		}
	}

	@Override
	public int getBlackListSize() {
		return _blackList.size();
	}

	@Override
	public boolean contains(Client c){
		return _blackList.contains(c);
	}
	
	@Override
	public void clear() {
		// An empty list skips both the log line and the lock.
		if (_blackList.size() > 0) {
			log.warn("clear blacklist {}.", _blackList);
			synchronized (lock) {
				_blackList.clear();
			}
		}
	}

	@Override
	public List<Client> getList() {
		// Read-only view over the live list, not a copy; it changes as clients are added or
		// removed, and each iteration walks the list as it stood when the iteration began.
		return Collections.unmodifiableList(_blackList);
	}
}
