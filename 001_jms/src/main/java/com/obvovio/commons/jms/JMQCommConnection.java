/*
 * Owns one SSL connection to an ActiveMQ broker, built from a JMQCommPara, together with the
 * JMQServer listeners that depend on it. connect opens the link, installs this object as its
 * exception listener and registers it with JMQConnectionMonitorThread; onException only marks the
 * link down. Recovery then happens either through restoreConnect or through the monitor thread,
 * and both recreate the registered servers on the new link. disconnect unregisters from the
 * monitor before closing.
 */
package com.obvovio.commons.jms;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMQCommConnection implements ExceptionListener {
    /**
     * Set by connect and cleared by onException and disconnect. restoreConnect and the monitor
     * read it to decide whether to reconnect.
     */
    private boolean isConnected;
    private JMQCommPara jmqCommPara;
    private Connection connection;
    /**
     * Filled by the JMQAsynchServer constructors; it stays null until the first addServer call.
     */
    private Vector<JMQServer> serverCol;
    private final Logger logger = LoggerFactory.getLogger(JMQCommConnection.class);


    /**
     * The component name, IP and flag are only checked here, never stored. An empty compFlag is
     * accepted. The connection is opened before the constructor returns.
     */
    public JMQCommConnection(JMQCommPara jmqCommPara, String compName,
                             String compIP, String compFlag)
            throws JMSException {

        if (jmqCommPara == null || compName == null || compIP == null
                || compFlag == null || compName.equals("") || compIP.equals("")) {
            throw new JMSException("通讯参数对象不能为空");
        }

        this.jmqCommPara = jmqCommPara;

        connect();
    }

    private void regMonitor() {
        JMQConnectionMonitorThread.GetInstance().addConnection(this);
    }

    private void unRegMonitor() {
        JMQConnectionMonitorThread.GetInstance().remConnection(this);
    }

    void connect() throws JMSException {

        // A link that onException marked down is closed before it is replaced.
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException ex) {
            }
        }

        // These are JVM-wide system properties. They apply to the whole process, not just this
        // connection, and each later connect overwrites them with its own settings.
        System.setProperty("javax.net.ssl.trustStore",
                jmqCommPara.getTrustStoreFile());
        System.setProperty("javax.net.ssl.keyStore",
                jmqCommPara.getKeyStoreFile());
        System.setProperty("javax.net.ssl.keyStorePassword",
                jmqCommPara.getKeyStorePassword());
        System.setProperty("javax.net.ssl.trustStorePassword",
                jmqCommPara.getTrustStorePassword());
        System.setProperty("javax.net.ssl.keyStoreType",
                jmqCommPara.getKeyStoreType());

        String password = jmqCommPara.getPassword();
        String serverIP = jmqCommPara.getServerIP();
        String serverPort = jmqCommPara.getServerPort();
        String localPort = jmqCommPara.getLocalPort();
        String url = "ssl://" + serverIP + ":" + serverPort;
        String clientIP = jmqCommPara.getClientIP();
        if (clientIP != null && !clientIP.equals(""))
            url = "ssl://" + serverIP + ":" + serverPort + "/" + clientIP + ":"
                    + localPort;
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(url);
        // Only a password is set; the factory is given no user name.
        factory.setPassword(password);
        connection = factory.createConnection();
        connection.start();
        connection.setExceptionListener(this);
        // The flag and the monitor registration come last, so a failure in createConnection or
        // start leaves isConnected unchanged and the connection unregistered.
        isConnected = true;
        regMonitor();
    }

    public void reConnect(JMQCommPara jmqComm) throws JMSException {
        // disconnect clears isConnected, so the restoreConnect call below always reconnects.
        disconnect();
        jmqCommPara = jmqComm;
        // Connects and starts the registered servers on the new connection.
        restoreConnect();
    }

    /**
     * Does nothing while connected. The server list is copied so registrations during the loop do
     * not disturb it; a server that fails to start does not stop the others, and the last failure
     * is thrown, with its cause, once all have been tried.
     */
    public void restoreConnect() throws JMSException {
        if (isConnected) {
            return;
        }
        connect();
        Vector<JMQServer> serverCol = null;
        if (getServerCol() != null)
            serverCol = (Vector<JMQServer>) getServerCol().clone();
        JMSException failure = null;
        if (serverCol != null && serverCol.size() > 0) {
            for (JMQServer server : serverCol) {
                try {
                    server.createServer();
                    logger.info("服务端重启成功");
                } catch (JMSException ex) {
                    failure = new JMSException("服务端启动失败，等待下次启动");
                    failure.setLinkedException(ex);
                }
            }
        }
        if (failure != null)
            throw failure;
    }

    public void disconnect() {

        // Removing the connection from the monitor keeps later monitor rounds from reconnecting
        // it. If it was the last registered connection, the monitor stops.
        unRegMonitor();

        if (connection != null) {
            try {
                connection.stop();
                connection.close();
            } catch (JMSException ex) {
            } finally {
                // Nulled even when stop or close fails, so the next connect does not try to close
                // it again.
                connection = null;
            }
        }
        isConnected = false;
    }

    synchronized void addServer(JMQServer server) {
        if (serverCol == null)
            serverCol = new Vector<JMQServer>();

        serverCol.add(server);
    }

    /**
     * Removes only the first occurrence of the server.
     */
    synchronized void remServer(JMQServer server) {
        if (serverCol != null && serverCol.size() > 0) {
            int i = serverCol.indexOf(server);
            if (i >= 0)
                serverCol.remove(i);
        }
    }

    /**
     * Only marks the link down. The broker connection object stays open until the next connect
     * closes it.
     */
    public synchronized void onException(JMSException jmsex) {
        logger.info("总线连接中断");
        isConnected = false;
    }

    public synchronized boolean isConnected() {
        return isConnected;
    }


    public Connection getConnection() {
        return connection;
    }


    public JMQCommPara getJmqCommPara() {
        return jmqCommPara;
    }


    /**
     * Returns the live list, which other threads may change; restoreConnect and the monitor
     * iterate over a clone of it.
     */
    public Vector<JMQServer> getServerCol() {
        return serverCol;
    }


}
