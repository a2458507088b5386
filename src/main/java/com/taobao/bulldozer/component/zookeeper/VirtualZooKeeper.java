/*
 * Keeps an in-memory map from node id to NamedNode that mirrors the ZooKeeper tree under
 * /<service>, and writes that tree to register machines and to mark nodes or machines available,
 * unavailable or standby. Under members/<id>, available/<id> and standbys/<id> the children are
 * machine urls; refreshNodes reads all three directories, rebuilds each node's read, write and
 * standby client sets and re-arms watches. Events in eventQ are handled one at a time by a
 * background loop: a SyncConnected event re-verifies the tree and refreshes, and a change under
 * one of the three directories triggers a refresh. Each event then goes to the registered
 * callbacks and to the subclass's processEvents. The isShutdown flag gates event handling and
 * cached lookups, and schemas are stored as sequential znodes under schemas.
 */
package com.taobao.bulldozer.component.zookeeper;

import com.taobao.bulldozer.common.BulldozerThreadFactory;
import com.taobao.bulldozer.common.MachineChangeCallback;
import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.cfg.ConfigManage;
import com.taobao.bulldozer.component.cfg.VirtualConfigManage;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.client.ClientFactory;
import com.taobao.bulldozer.component.failure.BlackList;
import com.taobao.bulldozer.component.lock.event.LockManage;
import com.taobao.bulldozer.tools.UrlParser;
import com.taobao.zookeeper.CreateMode;
import com.taobao.zookeeper.KeeperException;
import com.taobao.zookeeper.WatchedEvent;
import com.taobao.zookeeper.ZooDefs;
import com.taobao.zookeeper.ZooKeeper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VirtualZooKeeper<C extends Client>
		extends LockManage {
	private final Logger log = LoggerFactory.getLogger(VirtualZooKeeper.class);
	private final Meta meta;
	private final ZooKeeperWrapper zookeeper;
	/**
	 * Events are taken one at a time by executeQThread, so per instance the refreshes, callbacks
	 * and processEvents never run concurrently with each other.
	 */
	final LinkedBlockingQueue<WatchedEvent> eventQ;
	/**
	 * Never reassigned; getCurrentNodes hands out this live map, so callers see every later
	 * refresh.
	 */
	private Map<Integer, NamedNode<C>> currentNodes;
	/**
	 * Starts true so that any event taken before the constructor finishes creating the ZooKeeper
	 * wrapper is dropped by process.
	 */
	private AtomicBoolean isShutdown = new AtomicBoolean(true);
	/**
	 * Copy-on-write so addCallback can run while process is iterating the list for an event.
	 */
	private List<MachineChangeCallback> callbacks;
	private ClientFactory<C> clientFactory;
	private final ConfigManage configManage;
	/**
	 * Built as connectString:sessionTimeout:nodeMode, e.g. "zk1:2181", 30000 and EPHEMERAL give
	 * "zk1:2181:30000:EPHEMERAL".
	 */
	private final String key;
	/**
	 * Mode used for the url-level znodes (machine entries and their availability or standby
	 * marks); the directory levels above them are always PERSISTENT.
	 */
	private final CreateMode nodeMode;

	public VirtualZooKeeper(String serviceName, String connectString,
			int sessionTimeout, CreateMode createMode,
			ClientFactory<C> clientFactory) {
		// Passes the service root path, e.g. "/svc", to LockManage.
		super("/" + serviceName);
		this.meta = new Meta(serviceName, connectString, sessionTimeout);
		this.currentNodes = new ConcurrentHashMap<>();
		this.clientFactory = clientFactory;
		this.callbacks = new CopyOnWriteArrayList<>();
		this.nodeMode = createMode;
		this.eventQ = new LinkedBlockingQueue<>();

		// executeQThread is used only as a Runnable here; its run loop executes on a pool thread
		// and is never started as its own thread. Field initializers have already run, so the
		// field is set at this point.
		processEventPool.execute(executeQThread);
		key = String.format("%s:%s:%s", connectString, sessionTimeout, nodeMode);
		// isShutdown is cleared only once the wrapper exists, so the event loop starts handling
		// events from here on.
		synchronized (ZooKeeperContainer.container) {
			zookeeper = ZooKeeperContainer.container.getZooKeeperFactory().create(this);
			isShutdown.set(false);
			log.debug("ZooKeeperClient Size:{}", ZooKeeperContainer.container.size());
		}
		// The config manager receives this instance after zookeeper is assigned, so it can reach
		// the connection from the start.
		this.configManage = new VirtualConfigManage<>(this);
		// The directories must exist before refreshNodes sets watches on them. After the initial
		// refresh, currentNodes is filled when the constructor returns.
		verifyZooKeeperStructure();
		refreshNodes();
	}

	/**
	 * Called for every event that passes the shutdown check, after the built-in handling and the
	 * callbacks.
	 */
	public abstract void processEvents(WatchedEvent event);

	private final Thread executeQThread = new Thread() {
		@Override
		public void run() {
			// The loop never exits. An interrupt during take is logged, event stays null, and the
			// loop waits again.
			while (true) {
				WatchedEvent event = null;

				try {
					event = eventQ.take();
				} catch (InterruptedException e) {
					log.error("take WatchedEvent failed!", e);
				}
				if (event != null) {
					process(event);
				}
			}
		}

		// Checked per event, so close() stops handling without stopping the loop; events still
		// queue and are dropped while shut down.
		private void process(WatchedEvent event) {
			if (isShutdown.get()) {
				return;
			}

			log.warn("{} getState={},Type={}", event.toString(),
					event.getState(), event.getType());

			// A SyncConnected event triggers a full refresh before the event type is inspected, so
			// a connect event that also carries a change type can refresh twice.
			switch (event.getState()) {
			case SyncConnected:
				handleConnected();
				break;
			default:
				break;
			}

			switch (event.getType()) {
			case NodeChildrenChanged:
			case NodeCreated:
			case NodeDeleted:
			case NodeDataChanged:
				// Matched with contains, so both the directory itself and any child such as
				// "/svc/available/3" qualify. A path under none of the three falls through to the
				// None case and does no refresh.
				if (event.getPath().contains(meta.availabilityNode)) {
					handleAvailabilityChanged();
					break;
				} else if (event.getPath().contains(meta.membershipNode)) {
					handleMembershipChanged();
					break;
				} else if (event.getPath().contains(meta.standardbyNode)) {
					handleStandbyChanged();
					break;
				}
			case None:
				break;
			}
			// Callbacks run even when no refresh happened, e.g. for a None-type event or an
			// unrelated path.
			for (MachineChangeCallback callback : callbacks) {
				callback.process(event);
			}
			processEvents(event);
		}
	};
	/**
	 * Each instance's executeQThread loops forever and holds one worker for good, so the pool
	 * grows by one thread for each instance.
	 */
	private static final Executor processEventPool = new ThreadPoolExecutor(0,
			Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
			new BulldozerThreadFactory("BulldozerProcessEvent"));

	public String getKey() {
		return key;
	}

	/**
	 * Both conditions are needed: not closed, and the wrapper reports a usable connection.
	 */
	public final boolean isRunning() {
		return !isShutdown.get() && checkZookeeper();
	}

	public final Map<Integer, NamedNode<C>> getCurrentNodes() {
		return currentNodes;
	}

	/**
	 * Order matters: the service root comes first, because ZooKeeper creates a znode only under an
	 * existing parent.
	 */
	private void verifyZooKeeperStructure() {
		log.debug("Verifying ZooKeeper structure...");
		createPathNode(meta.serviceNode, meta.availabilityNode,
				meta.membershipNode, meta.standardbyNode, meta.schemaNode);
	}

	/**
	 * ZooKeeper appends a zero-padded 10-digit counter to the "S-" prefix, so each call stores a
	 * new version, e.g. "/svc/schemas/S-0000000004". Any failure, including a missing connection,
	 * becomes a NetworkingException.
	 */
	public void setSchema(byte[] schema) throws NetworkingException {
		try {
			verifyZooKeeperStructure();
			// This is the asynchronous form of sync with no callback, so the call does not wait
			// for it to complete.
			zookeeper.getRealZooKeeper().sync(meta.schemaNode, null, null);
			String path = String.format("%s/%s-", meta.schemaNode, "S");
			zookeeper.getRealZooKeeper().create(path, schema,
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
		} catch (Exception e) {
			throw new NetworkingException("set Scheam Failded", e);
		}
	}

	/**
	 * A version of -1 selects the newest stored schema. If the computed path does not exist, a
	 * RuntimeException is thrown rather than returning null.
	 */
	public byte[] loadSchemaDefination(long version) {
		String path = null;
		verifyZooKeeperStructure();
		try {
			ZooKeeper realZooKeeper = zookeeper.getRealZooKeeper();
			realZooKeeper.sync(meta.schemaNode, null, null);

			path = getPath(version);

			if (realZooKeeper.exists(path, false) == null) {
				throw new RuntimeException(
						"the schema defination is not existed! path = " + path);
			}

			return realZooKeeper.getData(path, false, null);
		} catch (KeeperException e) {
			log.error("load schema defination is failure! path = " + path, e);
			throw new RuntimeException(
					"load schema defination is failure! path = " + path, e);
		} catch (InterruptedException e) {
			log.error("load schema defination is failure! path = " + path, e);
			throw new RuntimeException(
					"load schema defination is failure! path = " + path, e);
		}
	}

	private String getPath(long version) throws KeeperException,
			InterruptedException {
		String path;
		// Takes the highest numeric suffix after "S-", e.g. children S-0000000003 and S-0000000007
		// give 7 and the path "/svc/schemas/S-0000000007". With no children lastVersion stays 0,
		// and the caller's exists check then fails. A child name without a numeric suffix makes
		// Long.valueOf throw NumberFormatException.
		if (version == -1) {
			List<String> versions = zookeeper.getRealZooKeeper().getChildren(
					meta.schemaNode, false);
			long lastVersion = 0;

			for (String childName : versions) {
				long childVersion = Long.valueOf(childName.substring(childName
						.indexOf("S-") + 2));
				if (childVersion > lastVersion) {
					lastVersion = childVersion;
				}
			}

			// %010d matches the 10-digit padding of sequential znodes, so an explicit version like
			// 7 maps to "S-0000000007".
			path = String.format("%s/%s-%010d", meta.schemaNode, "S",
					lastVersion);
			log.warn("{} get Index version:{}", meta.serviceName, lastVersion);
		} else {
			path = String.format("%s/%s-%010d", meta.schemaNode, "S", version);
			log.warn("{} get Index version:{}", meta.serviceName, version);
		}
		return path;
	}

	/**
	 * Failures never stop the loop. A connection loss or interrupt is logged, and any other
	 * KeeperException, including NODEEXISTS from a concurrent create, ends the attempt for that
	 * path without logging.
	 */
	private void createPathNode(String... pathList) {
		for (String path : pathList) {
			try {
				log.debug(String.format("Ensuring %s exists", path));
				if (zookeeper.getRealZooKeeper().exists(path, false) == null) {
					log.debug(String.format("%s doesn't exist, creating", path));
					zookeeper.getRealZooKeeper().create(path, null,
							ZooDefs.Ids.OPEN_ACL_UNSAFE,
							CreateMode.PERSISTENT);
				}

			} catch (KeeperException.ConnectionLossException ex) {
				log.error("foreach node failed!path:{}", path, ex);
			} catch (KeeperException ex) {
				if (ex.code().equals(KeeperException.Code.NODEEXISTS)) {

				}
			} catch (InterruptedException ex) {
				log.error("foreach node failed!path:{}", path, ex);
			}
		}
	}

	/**
	 * Registers a machine url under members/<id>, creating the parent levels first via addNode. An
	 * existing entry is accepted: a NODEEXISTS race is ignored and every other failure becomes a
	 * NetworkingException.
	 */
	protected final void addMachine(int nodeId, String url)
			throws NetworkingException {
		try {
			addNode(nodeId);
			String machinePath = genMemberPath(nodeId, url);
			if (zookeeper.getRealZooKeeper().exists(machinePath, false) == null) {
				log.debug(String.format("%s doesn't exist, creating",
						machinePath));
				// Uses nodeMode, so with an ephemeral mode the entry disappears when this session
				// ends while members/<id> stays.
				zookeeper.getRealZooKeeper().create(machinePath, null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, nodeMode);
			}
		} catch (KeeperException ex) {
			if (!ex.code().equals(KeeperException.Code.NODEEXISTS)) {
				throw new NetworkingException("add machine failed!", ex);
			}
		} catch (Exception ex) {
			throw new NetworkingException("add machine failed!", ex);
		}
	}

	/**
	 * Ensures members and members/<id> exist as persistent znodes, parent first. Unlike
	 * createPathNode, any KeeperException here, including a NODEEXISTS race, propagates to the
	 * caller.
	 */
	protected final void addNode(int nodeId) throws KeeperException,
			InterruptedException {
		log.debug("Ensuring {} exists", meta.membershipNode);
		if (zookeeper.getRealZooKeeper().exists(meta.membershipNode, false) == null) {
			zookeeper.getRealZooKeeper().create(meta.membershipNode, null,
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			log.debug(String.format("%s doesn't exist, create", meta.membershipNode));
		}
		String machinePath = genMemberPath(nodeId);
		if (zookeeper.getRealZooKeeper().exists(machinePath, false) == null) {
			zookeeper.getRealZooKeeper().create(machinePath, null,
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			log.debug("{} doesn't exist, create", machinePath);
		}
	}

	/**
	 * Creates available/<id> as a persistent znode. Its existence is what refreshMembers and
	 * refreshStandby read as the node's availability flag.
	 */
	private void handleMarkNodeAvailable(int nodeId)
			throws NetworkingException.InvalidNodeException {
		try {
			log.info("[{}] Handling a MarkNodeAvailable({}) message",
					meta.serviceName, nodeId);
			addNode(nodeId);
			String path = String.format("%s/%d", meta.availabilityNode, nodeId);

			// The true argument leaves a watch on the path, so the later creation fires an event
			// and triggers a refresh.
			if (zookeeper.getRealZooKeeper().exists(path, true) == null) {
				try {
					zookeeper.getRealZooKeeper().create(path, null,
							ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					log.info("add path {}", path);
				} catch (KeeperException ex) {
					if (!ex.code().equals(KeeperException.Code.NODEEXISTS)) {
						log.error("handleMarkNodeAvailable error", ex);
						throw ex;
					}
				}
			}
		} catch (Exception ex) {
			throw new NetworkingException.InvalidNodeException(
					"handleMarkNodeAvailable failed:", ex);
		}
	}

	/**
	 * Deletes available/<id>. Version -1 deletes whatever version is present. A NOTEMPTY failure,
	 * which happens while machine availability entries remain under it, becomes
	 * InvalidClusterException; NONODE from a concurrent delete is ignored.
	 */
	private void handleMarkNodeUnavailable(int nodeId)
			throws NetworkingException.InvalidClusterException,
			NetworkingException.InvalidNodeException {
		try {
			log.info("[{}]Handling a MarkNodeUnavailable({}) message",
					meta.serviceName, nodeId);
			addNode(nodeId);
			String path = String.format("%s/%d", meta.availabilityNode, nodeId);

			if (zookeeper.getRealZooKeeper().exists(path, false) != null) {
				try {
					zookeeper.getRealZooKeeper().delete(path, -1);
				} catch (KeeperException ex) {
					if (!ex.code().equals(KeeperException.Code.NONODE)) {
						throw new NetworkingException.InvalidClusterException(
								"exist machine,cause:" + ex.getMessage());
					}
				}
			}
		} catch (NetworkingException.InvalidClusterException ex) {
			// Rethrown as is so makeNodeUnAvailable can tell the has-children case apart from
			// other failures.
			throw ex;
		} catch (Exception ex) {
			throw new NetworkingException.InvalidNodeException(
					"handleMarkNodeUnavailable failed:" + ex.getMessage());
		}
	}

	/**
	 * Removes the url from all three directories, e.g. node 3 and "host:port" give
	 * members/3/host:port, available/3/host:port and standbys/3/host:port. Any failure, including
	 * InvalidClusterException from rmPath, is caught by the broad catch and rethrown as
	 * InvalidNodeException.
	 */
	protected void handlerClearSelf(int nodeId, String url)
			throws NetworkingException.InvalidClusterException,
			NetworkingException.InvalidNodeException {
		try {
			log.info("[{}] Handling a handlerClearSelf({}) message",
					meta.serviceName, nodeId);

			String path1 = String.format("%s/%d/%s", meta.membershipNode,
					nodeId, url);
			String path2 = String.format("%s/%d/%s", meta.availabilityNode,
					nodeId, url);
			String path3 = String.format("%s/%d/%s", meta.standardbyNode,
					nodeId, url);

			rmPath(path1, path2, path3);
		} catch (Exception ex) {
			throw new NetworkingException.InvalidNodeException(
					"handlerClearSelf failed:" + ex.getMessage());
		}
	}

	/**
	 * Called before every availability change of a machine, so a machine is never left both
	 * standby and available through these paths.
	 */
	void cleanStandby(int nodeId, String url)
			throws NetworkingException.InvalidClusterException,
			NetworkingException.InvalidNodeException {
		try {
			log.debug(String.format(
					"[%s] Handling a handler ClearSelfStandby(%d) message",
					meta.serviceName, nodeId));
			String path1 = String.format("%s/%d/%s", meta.standardbyNode,
					nodeId, url);
			rmPath(path1);
		} catch (Exception ex) {
			throw new NetworkingException.InvalidNodeException(
					"ClearSelfStandby failed:" + ex.getMessage());
		}
	}

	/**
	 * Paths that are already absent are skipped, and NONODE from a race between exists and delete
	 * is ignored. Any other delete failure becomes InvalidClusterException and stops the remaining
	 * paths.
	 */
	private void rmPath(String... paths) throws KeeperException,
			InterruptedException,
			NetworkingException.InvalidClusterException {
		for (String path : paths) {
			if (zookeeper.getRealZooKeeper().exists(path, false) != null) {
				try {
					zookeeper.getRealZooKeeper().delete(path, -1);
				} catch (KeeperException ex) {
					if (!ex.code().equals(KeeperException.Code.NONODE)) {
						throw new NetworkingException.InvalidClusterException(
								ex.getMessage(), ex);
					}
				}
			}
		}
	}

	/**
	 * ZooKeeper watches fire once, so this re-reads the three directories only to set fresh child
	 * and existence watches. The child lists are discarded and currentNodes is left unchanged.
	 */
	public void refreshNodesWatch() {
		log.info("refresh and watch: {}", meta.serviceName);
		try {
			if (zookeeper.getRealZooKeeper().exists(meta.membershipNode, true) != null) {
				zookeeper.getRealZooKeeper().getChildren(meta.membershipNode,
						true);
			}

			if (zookeeper.getRealZooKeeper().exists(meta.availabilityNode, true) != null) {
				zookeeper.getRealZooKeeper().getChildren(
						meta.availabilityNode, true);
			}
			if (zookeeper.getRealZooKeeper().exists(meta.standardbyNode, true) != null) {
				zookeeper.getRealZooKeeper().getChildren(meta.standardbyNode,
						true);
			}
		} catch (KeeperException.SessionExpiredException ex) {
			log.error("refresh Nodes node failed! {}", ex.getMessage());
		} catch (KeeperException ex) {
			log.error("refresh Nodes node failed!", ex);
		} catch (InterruptedException ex) {
			log.error("refresh Nodes node failed!", ex);
		}
	}

	/**
	 * A missing directory is treated as empty. A KeeperException or interrupt is logged and leaves
	 * currentNodes as far as it had been updated, and the finally block logs the resulting table
	 * in every case.
	 */
	private void refreshNodes() {
		log.info("refresh {}", meta.serviceName);
		try {
			List<String> members = new ArrayList<>();
			if (zookeeper.getRealZooKeeper().exists(meta.membershipNode, true) != null) {
				members = zookeeper.getRealZooKeeper().getChildren(
						meta.membershipNode, true);
			}

			List<String> available = new ArrayList<>();
			if (zookeeper.getRealZooKeeper().exists(meta.availabilityNode, true) != null) {
				available = zookeeper.getRealZooKeeper().getChildren(
						meta.availabilityNode, true);
			}
			List<String> standbys = new ArrayList<>();
			if (zookeeper.getRealZooKeeper().exists(meta.standardbyNode, true) != null) {
				standbys = zookeeper.getRealZooKeeper().getChildren(
						meta.standardbyNode, true);
			}

			// Order matters: refreshMembers removes every id not under members, so an id that
			// appears only under standbys is dropped there and then recreated as a new NamedNode
			// by refreshStandby on each refresh. A non-numeric child name throws
			// NumberFormatException, which is not caught here.
			refreshMembers(members, available);
			refreshStandby(standbys, available);
			refreshBlackList();
		} catch (KeeperException.SessionExpiredException ex) {
			log.error("refresh Nodes node failed! {}", ex.getMessage());
		} catch (KeeperException ex) {
			log.error("refresh Nodes node failed!", ex);
		} catch (InterruptedException ex) {
			log.error("refresh Nodes node failed!", ex);
		} finally {
			log.info(showInfo());
		}
	}

	/**
	 * Clears the shared BlackList on every refresh, so each topology change resets it.
	 */
	private void refreshBlackList() {
		BlackList.blackList.clear();
	}

	/**
	 * Only sets the flag: events are then ignored and getNodeWithId throws, but the connection and
	 * the event loop stay alive.
	 */
	public final void close() {
		isShutdown.set(true);
	}

	/**
	 * Has an effect only after close. It refreshes first and clears the flag afterwards, so events
	 * arriving during that refresh are still dropped.
	 */
	public final void start() {
		if (isShutdown.get()) {
			handleConnected();
			isShutdown.set(false);
		}
	}

	/**
	 * For each standby id the node's availability comes from the available list, and the standby
	 * clients are rebuilt from the url children. Set membership here relies on C's equals and
	 * hashCode, so a rebuilt client equal to an existing one keeps the existing instance.
	 */
	private void refreshStandby(List<String> standbys, List<String> available)
			throws KeeperException, InterruptedException {
		for (String m : standbys) {
			int id = Integer.parseInt(m);
			List<String> machines = zookeeper.getRealZooKeeper().getChildren(
					genStandbyPath(id), true);

			if (!currentNodes.containsKey(id)) {
				currentNodes.put(id,
						new NamedNode<C>(id, available.contains(m)));
			} else {
				currentNodes.get(id).setAvailable(available.contains(m));
			}

			Set<C> clients = new HashSet<>();
			for (String s : machines) {
				try {
					UrlParser.Entry<String, Integer> e = UrlParser.parseUrl(s);
					// Urls that UrlParser rejects are logged and left out, which then removes any
					// previous client for them below.
					C c = createClient(e.getKey(), e.getValue(), id, false);
					clients.add(c);
				} catch (NetworkingException.InvalidConfigException ex) {
					log.error("Invalid  Configure", ex);
				}
			}

			// Stale clients are collected before removal so the set being iterated is not changed
			// during the loop.
			Set<C> toDel = new HashSet<>();
			for (C c : currentNodes.get(id).getsMachine()) {
				if (!clients.contains(c)) {
					toDel.add(c);
				}
			}
			for (C c : toDel) {
				log.info("Remove Standby Client:{}", c.getUrl());
				currentNodes.get(id).getsMachine().remove(c);
			}
			for (C c : clients) {
				if (!currentNodes.get(id).getsMachine().contains(c)) {
					log.info("create client:{}", c.getUrl());
					currentNodes.get(id).getsMachine().add(c);
				}
			}
		}
	}

	/**
	 * First drops cached ids that are no longer member children. Then for each member, every url
	 * child becomes a write client, and urls that also exist under available/<id> become read
	 * clients too. Example: members/3 has a:1 and b:2 and only available/3/a:1 exists, so read is
	 * {a:1} and write is {a:1, b:2}.
	 */
	private void refreshMembers(List<String> members, List<String> available)
			throws KeeperException, InterruptedException {
		Set<Integer> currentNodeId = new HashSet<>();
		for (String m : members) {
			int id = Integer.parseInt(m);
			currentNodeId.add(id);
		}

		Set<Integer> toRemove = new HashSet<>();
		Set<Integer> toAdd = new HashSet<>();
		// toAdd is computed but unused; adding is done by the loops over the new sets further
		// down.
		selection(currentNodeId, currentNodes.keySet(), toRemove, toAdd);

		for (Integer i : toRemove) {
			log.info(String
					.format("current:%s history:%s,remove node:%s", currentNodeId,
							currentNodes.keySet(), i));
			currentNodes.remove(i);
		}

		for (String m : members) {
			int id = Integer.parseInt(m);
			List<String> machines = zookeeper.getRealZooKeeper().getChildren(
					genMemberPath(id), true);

			if (!currentNodes.containsKey(id)) {
                log.debug(String
                        .format("current:%s history:%s,add node:%s", currentNodeId,
                                currentNodes.keySet(), id));
				currentNodes.put(id,
						new NamedNode<C>(id, available.contains(m)));
			} else {
				currentNodes.get(id).setAvailable(available.contains(m));
			}

			Set<C> read = new HashSet<>();
			Set<C> write = new HashSet<>();
			for (String machine : machines) {
				UrlParser.Entry<String, Integer> e = null;
				try {
					e = UrlParser.parseUrl(machine);
					// Created as non-readable; setReadable(true) below is applied only when the
					// availability entry exists.
					C c = createClient(e.getKey(), e.getValue(), id, false);

					// Passing true also arms a watch on each machine's availability entry, so
					// marking it available or unavailable fires an event.
					if (zookeeper.getRealZooKeeper().exists(
							genAvailabilityPath(id, machine), true) != null) {
						c.setReadable(true);
						read.add(c);
					}

					write.add(c);
				} catch (NetworkingException.InvalidConfigException ex) {
					log.error("Invalid Configure", ex);
				}
			}

			Set<C> toRemoveRead = new HashSet<>();
			Set<C> toAddRead = new HashSet<>();
			Set<C> toRemoveWrite = new HashSet<>();
			Set<C> toAddWrite = new HashSet<>();

			selection(read, currentNodes.get(id).getrMachine(), toRemoveRead,
					toAddRead);
			for (C c : toRemoveRead) {
				log.info(String.format("Node [%s] remove read server %s.", id,
						c.getUrl()));
				currentNodes.get(id).getrMachine().remove(c);
			}
			for (C c : read) {
				if (!currentNodes.get(id).getrMachine().contains(c)) {
					log.info("Node [{}]  add read client:{}", id, c.getUrl());
					currentNodes.get(id).getrMachine().add(c);
				}
			}

			selection(write, currentNodes.get(id).getwMachine(), toRemoveWrite,
					toAddWrite);
			for (C c : toRemoveWrite) {
				log.info("Node [{}] remove write server {}.", id, c.getUrl());
				currentNodes.get(id).getwMachine().remove(c);
			}

			for (C c : write) {
				if (!currentNodes.get(id).getwMachine().contains(c)) {
					log.debug("Node [{}]  add write client:{}", id, c.getUrl());
					currentNodes.get(id).getwMachine().add(c);
				}
			}
		}
	}

	/**
	 * Fills toDel with set2 minus set1 and toAdd with set1 minus set2. Example: set1 {1,2} and
	 * set2 {2,3} give toDel {3} and toAdd {1}. The caller's own sets must be filled before the
	 * call, because this method only adds to them.
	 */
	private static <T> void selection(Set<T> set1, Set<T> set2, Set<T> toDel,
			Set<T> toAdd) {
		for (T i : set2) {
			if (!set1.contains(i)) {
				toDel.add(i);
			}
		}

		for (T i : set1) {
			if (!set2.contains(i)) {
				toAdd.add(i);
			}
		}
	}

	public final C createClient(String ip, int port, int nodeId,
			boolean readable) {
		return clientFactory.createServer(ip, port, nodeId, readable);
	}

	/**
	 * Refreshes from ZooKeeper before the lookup when not closed, and answers from the cache
	 * otherwise. Every NetworkingException, including the not-ready and not-found ones thrown
	 * here, is wrapped in another InvalidNodeException.
	 */
	protected final NamedNode<C> getNodeWithIdDirectZookeeper(int nodeId)
			throws NetworkingException.InvalidNodeException {
		try {
			if (!checkZookeeper()) {
				throw new NetworkingException.InvalidNodeException(String.format(
						"zookeeper not ready for %d ", nodeId));
			}

			if (!isShutdown.get()) {
				refreshNodes();
			}

			if (currentNodes.containsKey(nodeId)) {
				return currentNodes.get(nodeId);
			} else {
				throw new NetworkingException.InvalidNodeException(String.format(
						"[%s] No node with id %d exists", meta.serviceName,
						nodeId));
			}
		} catch (NetworkingException e) {
			throw new NetworkingException.InvalidNodeException("lookupCurrentNodes failed", e);
		}
	}

	/**
	 * Cache-only lookup with no ZooKeeper read, so it can lag behind the tree until the next
	 * event-driven refresh.
	 */
	public final NamedNode<C> getNodeWithId(int nodeId)
			throws NetworkingException.InvalidNodeException {
		if (!isShutdown.get()) {
			if (currentNodes.containsKey(nodeId)) {
				return currentNodes.get(nodeId);
			} else {
				throw new NetworkingException.InvalidNodeException(String.format(
						"[%s] No node with id %d exists", meta.serviceName,
						nodeId));
			}
		} else {
			throw new NetworkingException.InvalidNodeException(String.format(
					"zookeeper not ready for %d ", nodeId));
		}
	}

	/**
	 * Reports the outcome as a string instead of throwing, so callers must inspect the text.
	 */
	public final String makeNodeAvailable(int nodeId) {
		try {
			log.info("[{}]Make Node: {}  avaliable", meta.serviceName, nodeId);
			handleMarkNodeAvailable(nodeId);
			return "Make Node Available OK!";
		} catch (NetworkingException.InvalidNodeException e) {
			log.error("Make Node Available Failed", e);
			return String.format("Node:%s Error:%s", nodeId, e.getMessage());
		}
	}

	public final String makeNodeUnAvailable(int nodeId) {
		try {
			handleMarkNodeUnavailable(nodeId);
			return "change ok";
		} catch (NetworkingException.InvalidNodeException e) {
			log.error("makeNodeAvailable failed", e);
			return String.format("node:%s error,cause:%s", nodeId,
					e.getMessage());
		} catch (NetworkingException.InvalidClusterException e) {
			log.error("makeNodeAvailable failed", e);
			// Reached when available/<id> still has machine entries under it, since ZooKeeper does
			// not delete a znode that has children.
			return String.format("node:%s has children,please clear.", nodeId);
		}
	}

	/**
	 * Registers the machine under members first, so a machine made unreadable here still ends up
	 * as a write-only client after the next refresh. Errors are only logged.
	 */
	public final void makeMachineAblility(int nodeId, String url,
			boolean readable) {
		try {
			addMachine(nodeId, url);
			if (readable) {
				handleMarkMachineAvailable(nodeId, url);
			} else {
				handleMarkMachineUnAvailable(nodeId, url);
			}
		} catch (NetworkingException e) {
			log.error(
					String.format(
							"makeMachineAblility error,params:{nodeId:%s,url:%s,readable:%s}",
							nodeId, url, readable), e);
		}
	}

	private void handleMarkMachineAvailable(int nodeId, String url)
			throws NetworkingException.InvalidNodeException {
		try {
			log.info(String.format(
					"Handling a MarkMachineAvailable nodeId:(%d) message",
					nodeId));
			// Removes the standby mark before adding availability, so the machine moves from
			// standby to active.
			cleanStandby(nodeId, url);

			String path = String.format("%s/%d/%s", meta.availabilityNode,
					nodeId, url);
			// The create below needs available/<nodeId> to exist already, for example from
			// makeNodeAvailable. Without it ZooKeeper rejects the create with NONODE, which is
			// rethrown and wrapped.
			if (zookeeper.getRealZooKeeper().exists(path, true) == null) {
				try {
					zookeeper.getRealZooKeeper().create(path, null,
							ZooDefs.Ids.OPEN_ACL_UNSAFE, nodeMode);
				} catch (KeeperException ex) {
					if (!ex.code().equals(KeeperException.Code.NODEEXISTS)) {
						throw ex;
					}
				}
			}
		} catch (Exception ex) {
			throw new NetworkingException.InvalidNodeException(
					"handleMarkNodeAvailable failed:", ex);
		}
	}

	/**
	 * Creates the standbys directory and standbys/<id> as persistent znodes, then the url entry
	 * with nodeMode. Any failure, including a NODEEXISTS race, is only logged and never reaches
	 * the caller.
	 */
	protected final void handleMarkMachineStandby(int nodeId, String url) {
		try {
			log.info(String
					.format("[%s] Handling a MarkMachineStandby nodeId:(%d) message",
							meta.serviceName, nodeId));
			if (zookeeper.getRealZooKeeper().exists(meta.standardbyNode, true) == null) {
				zookeeper.getRealZooKeeper().create(meta.standardbyNode, null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}

			String path = String.format("%s/%d", meta.standardbyNode, nodeId);
			if (zookeeper.getRealZooKeeper().exists(path, true) == null) {
				zookeeper.getRealZooKeeper().create(path, null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}

			path = String.format("%s/%d/%s", meta.standardbyNode, nodeId, url);
			if (zookeeper.getRealZooKeeper().exists(path, false) == null) {
				zookeeper.getRealZooKeeper().create(path, null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, nodeMode);
			}

		} catch (Exception ex) {
			if (ex.getCause() instanceof KeeperException.NodeExistsException) {
				// OK;
			}
			log.error(String.format(
					"handleMarkMachineStandby error,params:{nodeId:%s,url:%s}",
					nodeId, url), ex);
		}
	}

	/**
	 * Deletes only the availability entry. The members entry stays, so the next refresh keeps the
	 * machine as a write client and drops it from the read set.
	 */
	private void handleMarkMachineUnAvailable(int nodeId, String url)
			throws NetworkingException.InvalidNodeException {
		try {
			log.info("[{}] Handling a MarkMachineAvailable({}) message",
					meta.serviceName, nodeId);
			cleanStandby(nodeId, url);

			String path = String.format("%s/%d/%s", meta.availabilityNode,
					nodeId, url);

			if (zookeeper.getRealZooKeeper().exists(path, true) != null) {
				try {
					zookeeper.getRealZooKeeper().delete(path, -1);
				} catch (KeeperException ex) {
					if (!ex.code().equals(KeeperException.Code.NONODE)) {
						throw ex;
					}
				}
			}
		} catch (Exception ex) {
			throw new NetworkingException.InvalidNodeException(
					"handleMarkNodeAvailable failed:", ex);
		}
	}

	private void handleMembershipChanged() {
		log.info("[{}] Handling a membership changed event", meta.serviceName);
		refreshNodes();
	}

	private void handleAvailabilityChanged() {
		log.info("[{}] Handling an availability changed event", meta.serviceName);
		refreshNodes();
	}

	private void handleStandbyChanged() {
		log.info("[{}] Handling an handleStandbyChanged changed event",
				meta.serviceName);
		refreshNodes();
	}

	/**
	 * Renders the cached map as a text table. Ids below 10000 get one extra tab so the status
	 * column lines up, e.g. 42 gets three tabs and 12345 gets two.
	 */
	protected String showInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n*-------------").append(meta.serviceName)
				.append("-------------------*");
		for (NamedNode<C> nodeEntity : currentNodes.values()) {
			if (nodeEntity.getId() < 10000) {
				sb.append("\n+")
						.append(nodeEntity.getId())
						.append(nodeEntity.isAvailable() ? "\t\t\tAvailable"
								: "\t\t\tUnavailable");
			} else {
				sb.append("\n+")
						.append(nodeEntity.getId())
						.append(nodeEntity.isAvailable() ? "\t\tAvailable"
								: "\t\tUnavailable");
			}
			sb.append("\n -Read&Write");
			for (C server : nodeEntity.getrMachine()) {
				sb.append("\n  |-").append(server.getUrl()).append("\tR/W");
			}
			sb.append("\n -Write");
			for (C server : nodeEntity.getwMachine()) {
				sb.append("\n  |-").append(server.getUrl()).append("\tW");
			}
			sb.append("\n -Standby");
			for (C server : nodeEntity.getsMachine()) {
				sb.append("\n  |-").append(server.getUrl()).append("\tS");
			}

			sb.append("\n");
		}
		sb.append("\n R/W:read&write");
		sb.append("\t W:only write");
		sb.append("\t S:standby");
		sb.append("\n*-----------------------------------------*");
		return sb.toString();
	}

	/**
	 * Used both after a SyncConnected event and by start, so a reconnect re-creates any missing
	 * directories before re-reading the tree and re-arming watches.
	 */
	private void handleConnected() {
		log.info("[{}] Handling a Connected message", meta.serviceName);
		log.debug("Received a Connected message when already connected");
		verifyZooKeeperStructure();
		refreshNodes();
	}

	public String markNodeAvailable(int nodeId, boolean markAvailable)
			throws NetworkingException.ClusterDisconnectedException {
		if (markAvailable) {
			return this.makeNodeAvailable(nodeId);
		} else {
			return this.makeNodeUnAvailable(nodeId);
		}
	}

	public ClientFactory<C> getClientFactory() {
		return this.clientFactory;
	}

	public ConfigManage getConfigManage() {
		return this.configManage;
	}

	public final void addCallback(MachineChangeCallback callback) {
		this.callbacks.add(callback);
	}

	/**
	 * Delegates to the wrapper; getNodeWithIdDirectZookeeper refuses to refresh when this is
	 * false.
	 */
	public boolean checkZookeeper() {
		return zookeeper.checkZookeeper();
	}

	public String getConnectString() {
		return meta.connectString;
	}

	public int getSessionTimeout() {
		return meta.sessionTimeout;
	}

	/**
	 * E.g. node 3 under service "svc" gives "/svc/members/3".
	 */
	private String genMemberPath(int node) {
		return this.meta.membershipNode + "/" + node;
	}

	private String genStandbyPath(int node) {
		return this.meta.standardbyNode + "/" + node;
	}

	/**
	 * E.g. node 3 with url "host:port" gives "/svc/members/3/host:port"; the url is used verbatim
	 * as the last path segment.
	 */
	private String genMemberPath(int node, String url) {
		return this.meta.membershipNode + "/" + node + "/" + url;
	}

	/**
	 * Same shape under available; refreshMembers treats the existence of this path as the machine
	 * being readable.
	 */
	private String genAvailabilityPath(int node, String url) {
		return this.meta.availabilityNode + "/" + node + "/" + url;
	}

	public String getServiceNode() {
		return this.meta.serviceNode;
	}

	@Override
	public ZooKeeper getZooKeeper() throws KeeperException.ConnectionLossException {
		return zookeeper.getRealZooKeeper();
	}

	public long getGoalTime() {
		return zookeeper.getGoalTime();
	}

	/**
	 * All paths derive from the service name, e.g. "svc" gives "/svc", "/svc/available",
	 * "/svc/members", "/svc/standbys" and "/svc/schemas".
	 */
	public static class Meta {
		final String serviceNode;
		final String availabilityNode;
		final String membershipNode;
		final String schemaNode;
		final String serviceName;
		final String connectString;
		final int sessionTimeout;
		final String standardbyNode;

		public Meta(String serviceName, String connectString, int sessionTimeout) {
			this.serviceName = serviceName;
			this.serviceNode = "/" + serviceName;
			this.availabilityNode = this.serviceNode + "/available";
			this.membershipNode = this.serviceNode + "/members";
			this.standardbyNode = this.serviceNode + "/standbys";
			this.schemaNode = this.serviceNode + "/schemas";
			this.connectString = connectString;
			this.sessionTimeout = sessionTimeout;
		}

		public String getServiceNode() {
			return this.serviceNode;
		}

		public String getAvailabilityNode() {
			return this.availabilityNode;
		}

		public String getMembershipNode() {
			return this.membershipNode;
		}

		public String getSchemaNode() {
			return this.schemaNode;
		}

		public String getStandardbyNode() {
			return this.standardbyNode;
		}
	}

	public Meta getMeta() {
		return meta;
	}
}
