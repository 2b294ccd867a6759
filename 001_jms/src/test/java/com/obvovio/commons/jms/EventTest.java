/*
 * Exercises publish/subscribe events on the embedded broker: each test gets its own connection
 * from the @Before/@After pair, registers Broker.Events servers and publishes through a
 * JMQAsynchClient. The first test checks that every field of a JMQMessagePackage survives the trip
 * and that a selector filters on the EvtType property. The second checks that malformed messages
 * never reach processMsg, that sending before createClient fails, and that close both stops
 * delivery and removes the server from the connection's server collection.
 */
package com.obvovio.commons.jms;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class EventTest {
    /**
     * Opened before and disconnected after each test, so every test starts with a connection of
     * its own.
     */
    private JMQCommConnection conn;

    @ClassRule
    public static final ExternalResource BROKER = Broker.RUNNING;

    @Before
    public void connect() throws Exception {
        conn = Broker.connect(new JMQCommPara());
    }

    @After
    public void disconnect() {
        conn.disconnect();
    }

    @Test
    public void publishedEventsArriveAsPackagesThroughTheSelector() throws Exception {
        // An empty filter and the selector "EvtType = 2": the first server is expected to see both
        // events, the second only the type-2 event.
        Broker.Events all = new Broker.Events(conn, ServiceConst.POLY_EVENT_POST, "");
        Broker.Events typeTwo = new Broker.Events(conn, ServiceConst.POLY_EVENT_POST, "EvtType = 2");
        all.createServer();
        typeTwo.createServer();
        JMQAsynchClient client = new JMQAsynchClient(conn);
        client.createClient(ServiceConst.POLY_EVENT_POST);
        client.send(new JMQMessagePackage(1, "agent", ServiceConst.LOCAL_IP, "F", "主机事件"));
        client.send(new JMQMessagePackage(2, "agent", ServiceConst.LOCAL_IP, "", "second"));

        JMQMessagePackage first = all.got.poll(5, SECONDS);
        assertEquals(1, first.getMsgType());
        assertEquals("agent", first.getCompName());
        assertEquals(ServiceConst.LOCAL_IP, first.getCompIP());
        assertEquals("F", first.getCompFlag());
        assertEquals("主机事件", first.getContent());
        // The message type is also expected as the EvtType int property, which is what the typeTwo
        // selector matches.
        assertEquals(1, first.getIntProperty("EvtType"));
        assertEquals("second", all.got.poll(5, SECONDS).getContent());
        assertEquals("second", typeTwo.got.poll(5, SECONDS).getContent());
        // A short poll that returns null shows the type-1 event was filtered out, not merely late.
        assertNull(typeTwo.got.poll(300, MILLISECONDS));
        client.close();
    }

    @Test
    public void badMessagesAreSkippedAndCloseStopsTheServer() throws Exception {
        Broker.Events server = new Broker.Events(conn, ServiceConst.POLY_INCIDENT_POST, null);
        server.createServer();
        // A raw session goes around JMQMessagePackage so that malformed messages can be put on the
        // topic: a text message, and a map that has no Content entry.
        Session session = conn.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer raw = session.createProducer(session.createTopic(ServiceConst.POLY_INCIDENT_POST));
        raw.send(session.createTextMessage("not a map"));
        MapMessage noContent = session.createMapMessage();
        noContent.setIntProperty("EvtType", 1);
        noContent.setBytes("CompName", "a".getBytes());
        noContent.setBytes("CompIP", "b".getBytes());
        noContent.setBytes("CompFlag", "c".getBytes());
        // A map without Content still reads as an empty content string. Yet since the first poll
        // below yields "good" and the next yields nothing, the server is expected to skip both raw
        // messages.
        assertEquals("", new JMQMessagePackage(noContent).getContent());
        raw.send(noContent);
        JMQAsynchClient client = new JMQAsynchClient(conn);
        // send before createClient is expected to throw JMSException.
        try {
            client.send(new JMQMessagePackage(1, "a", "b", "c", "early"));
            fail("sent before createClient");
        } catch (JMSException expected) {
        }
        client.createClient(ServiceConst.POLY_INCIDENT_POST);
        client.send(new JMQMessagePackage(1, "a", "b", "c", "good"));
        assertEquals("good", server.got.poll(5, SECONDS).getContent());
        assertNull(server.got.poll(300, MILLISECONDS));

        // After close, a further event must not arrive, and the server must be gone from
        // getServerCol.
        server.close();
        client.send(new JMQMessagePackage(1, "a", "b", "c", "after close"));
        assertNull(server.got.poll(300, MILLISECONDS));
        assertFalse(conn.getServerCol().contains(server));
    }
}
