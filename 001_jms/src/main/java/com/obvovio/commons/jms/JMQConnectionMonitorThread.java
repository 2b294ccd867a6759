/*
 * Background thread that periodically reconnects JMQCommConnection objects that have been marked
 * down. Connections register from connect and leave from disconnect. The first registration starts
 * the thread, and removing the last one stops it, after which GetInstance hands out a fresh
 * instance. Each round sleeps first, then calls connect on every disconnected connection and
 * recreates that connection's registered servers.
 */
package com.obvovio.commons.jms;

import com.obvovio.commons.util.ThreadBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMQConnectionMonitorThread extends ThreadBase {

	/**
	 * Keyed by each connection's local port. Two connections with the same local port share a
	 * slot, and the later registration replaces the earlier one.
	 */
	private HashMap<String, JMQCommConnection> connectionHM;
	private static JMQConnectionMonitorThread instance;
	/**
	 * Seconds. This initial value applies only until a connection registers.
	 */
	private int sleepTime = 30 * 60;
    private final Logger logger = LoggerFactory.getLogger(JMQAsynchServer.class);


	public static JMQConnectionMonitorThread GetInstance() {
		// A stopped monitor cannot be started again, so the next registration gets a new one.
		if (instance == null || !instance.isRunning()) {
			instance = new JMQConnectionMonitorThread();
		}

		return instance;
	}

	public synchronized void addConnection(JMQCommConnection jmqCC) {
		if (jmqCC == null || jmqCC.getJmqCommPara() == null)
			return;
		// The most recently registered connection sets the interval for all of them. run reads the
		// field before each sleep, so a change takes effect at the next wait.
		sleepTime = jmqCC.getJmqCommPara().getMonitorInterval();
		// The map is created and the thread started only once per instance. connect registers
		// again on every reconnect, which just replaces the map entry.
		if (connectionHM == null) {
			connectionHM = new HashMap<String, JMQCommConnection>();
			start();
		}
		connectionHM.put(jmqCC.getJmqCommPara().getLocalPort(), jmqCC);
	}

	public synchronized void remConnection(JMQCommConnection jmqCC) {
		if (connectionHM != null) {
			if (jmqCC != null && jmqCC.getJmqCommPara() != null)
				connectionHM.remove(jmqCC.getJmqCommPara().getLocalPort());
            // Once the map is empty the monitor stops, and the isRunning check in GetInstance then
            // supplies a new instance for the next registration.
            if (connectionHM.size() <= 0)
                stopRun();
		}

	}

	public void run() {
		try {
            logger.info("总线连接监控线程启动");
			while (isRunning()) {
				// The first check comes one full interval after start. sleepTime * 1000 converts
				// seconds to milliseconds, so the default 1800 becomes 1,800,000.
				sleep(sleepTime * 1000);
                logger.info("总线连接监控线程轮询检查开始");
				if (connectionHM != null && connectionHM.size() > 0) {
					try {
						JMQCommConnection jmqC = null;
						// The round walks a copy taken under the lock, so addConnection and
						// remConnection from other threads cannot disturb it.
						HashMap<String, JMQCommConnection> connections;
						synchronized (this) {
							connections = (HashMap<String, JMQCommConnection>) connectionHM.clone();
						}
						Set<String> set = connections.keySet();
						final Iterator<String> it = set.iterator();
						while (it.hasNext()) {
							String key = it.next();
							jmqC = connections.get(key);
							if (jmqC != null && !jmqC.isConnected()) {
								try {
									// connect closes the stale broker connection first and
									// registers the connection with the monitor again.
									jmqC.connect();
                                    logger.info("{}: {}", JMQConnectionMonitorThread.class.getName(), "总线重连成功");
								} catch (JMSException ex) {
									// Rethrown to the outer catch, so a connection that cannot be
									// reached ends the round; any later connections in the copy
									// wait for the next round.
									throw new JMSException("总线连接失败，等待下次连");
								}
								Vector<JMQServer> serverCol = null;
								if (jmqC.getServerCol() != null)
									serverCol = (Vector<JMQServer>) jmqC.getServerCol().clone();
								// A server that fails to start does not stop the others; the failure
								// then ends this round.
								JMSException failure = null;
								if (serverCol != null && serverCol.size() > 0) {
									for (JMQServer server : serverCol) {
										try {
											server.createServer();
                                            logger.info("{}: {}", JMQConnectionMonitorThread.class.getName(), "服务端重启成功");
										} catch (JMSException ex) {
											failure = new JMSException("服务端启动失败，等待下次启动");
											failure.setLinkedException(ex);
										}
									}
								}
								if (failure != null)
									throw failure;

							}
						}

					} catch (JMSException ex) {
                        logger.info("{}: {}", JMQConnectionMonitorThread.class.getName(), ex.getMessage());
					} catch (Exception ex) {
                        logger.info("{}: {}", JMQConnectionMonitorThread.class.getName(), ex.getMessage());
					}
				}

			}

		} catch (InterruptedException ie) {
		}
        // Reached after an interrupt during sleep or once isRunning returns false.
        logger.info("{}: {}", JMQConnectionMonitorThread.class.getName(), "总线连接监控线程停止");
	}

}
