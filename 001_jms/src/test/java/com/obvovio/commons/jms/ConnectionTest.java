/*
 * Checks, against the embedded broker that Broker.RUNNING starts once for the whole class, how a
 * JMQCommConnection opens, drops and reopens, and how the shared Connections singleton and Service
 * choose a connection. The first test registers its event server before the connection is lost, so
 * that deliveries after restoreConnect and after reConnect show the server being brought back. The
 * second test relies on the singleton keeping the same connection object across closeConnection.
 */
package com.obvovio.commons.jms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import javax.jms.JMSException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ConnectionTest {
    @ClassRule
    public static final ExternalResource BROKER = Broker.RUNNING;

    @Test
    public void opensClosesReopensAndRestoresItsServers() throws Exception {
        JMQCommConnection conn = Broker.connect(new JMQCommPara());
        assertTrue(conn.isConnected());
        conn.disconnect();
        assertFalse(conn.isConnected());
        assertNull(conn.getConnection());
        conn.reConnect(new JMQCommPara());
        assertTrue(conn.isConnected());

        Broker.Events server = new Broker.Events(conn, ServiceConst.POLY_PSSTATS_POST, null);
        server.createServer();
        // Closing the underlying JMS connection directly and then calling onException by hand
        // imitates a broker failure; onException is expected to mark the connection as not
        // connected.
        conn.getConnection().close();
        conn.onException(new JMSException("down"));
        assertFalse(conn.isConnected());
        conn.restoreConnect();
        assertTrue(conn.isConnected());
        // A new client is made after the restore, and the event must still reach the server
        // created before the drop, which shows restoreConnect re-registers it.
        JMQAsynchClient client = new JMQAsynchClient(conn);
        client.createClient(ServiceConst.POLY_PSSTATS_POST);
        client.send(new JMQMessagePackage(5, "ps", ServiceConst.LOCAL_IP, "", "cpu"));
        assertEquals("cpu", server.got.poll(5, SECONDS).getContent());
        // reConnect builds a fresh JMS connection. The second delivery shows the same server
        // object is attached to it again, so a fresh client is made as well.
        conn.reConnect(new JMQCommPara());
        client = new JMQAsynchClient(conn);
        client.createClient(ServiceConst.POLY_PSSTATS_POST);
        client.send(new JMQMessagePackage(5, "ps", ServiceConst.LOCAL_IP, "", "mem"));
        assertEquals("mem", server.got.poll(5, SECONDS).getContent());
        conn.disconnect();
    }

    @Test
    public void sharedConnectionReconnectsOnDemandAndServiceChoosesTheSecond() throws Exception {
        Connections connections = Connections.getInstance();
        assertSame(connections, Connections.getInstance());
        JMQCommConnection first = connections.getJmqCommConnection();
        assertTrue(first.isConnected());
        // closeConnection keeps the object. getJmqCommConnection is expected to reconnect that
        // same object on demand rather than hand out a new one.
        connections.closeConnection();
        assertFalse(first.isConnected());
        assertSame(first, connections.getJmqCommConnection());
        assertTrue(first.isConnected());

        // With no second connection set, connection number 2 is expected to fall back to the
        // first. After setJmqCommConnection2 the second is chosen for number 2, while number 1
        // stays with the first.
        assertSame(first, new Broker.Caller(ServiceConst.POLY_LICENSE_NOTICE, 2).jmqCC);
        JMQCommConnection second = Broker.connect(new JMQCommPara());
        connections.setJmqCommConnection2(second);
        assertSame(second, new Broker.Caller(ServiceConst.POLY_LICENSE_NOTICE, 2).jmqCC);
        assertSame(first, new Broker.Caller(ServiceConst.POLY_LICENSE_NOTICE, 1).jmqCC);
        second.disconnect();
        connections.closeConnection();
    }
}
