/*
 * Tests synchronous request/reply on the shared connection from Connections. Answering registers a
 * JMQSynchServer and starts one JMQSynchProcessServer per conversation, which keeps answering
 * until receive or checkMsg throws. request builds the map each message here uses, and FileTest
 * reuses it; answer checks and unpacks a reply. The tests cover a Service call on a topic, a
 * multi-message conversation on a queue, missing answers and refused messages as
 * CommunicationException, and Service's package and byte helpers.
 */
package com.obvovio.commons.jms;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.obvovio.framework.core.exception.CommunicationException;

public class RequestReplyTest {
    private static JMQCommConnection shared;

    /** Answers each message of a conversation with the package ["0", its words in upper case]. */
    static class Answering extends JMQSynchServer {
        /**
         * Counts started conversations, so a test can check that several messages from one client
         * stay in one conversation.
         */
        final AtomicInteger conversations = new AtomicInteger();

        Answering(String topic, boolean queue) throws JMSException {
            super(shared, topic, queue);
            createServer();
        }

        @Override
        protected void startProcessServer(Message message) {
            conversations.incrementAndGet();
            new JMQSynchProcessServer(jmqCommConn, new JMQSynchClient(jmqCommConn), message) {
                @Override
                protected void processMsg() {
                    try {
                        // Only an exception leaves this loop, for example a receive that times out
                        // or checkMsg refusing a message; the catch drops it and the conversation
                        // ends.
                        while (true) {
                            MapMessage request = receive();
                            checkMsg(request);
                            String words = String.join(" ", MessageBlock.getAllContents(new String(request.getBytes("Content"))));
                            send(request(MessageBlock.getSendBlock(Arrays.asList(new Object[] {new String[] {"0", words.toUpperCase()}}))));
                        }
                    } catch (Exception endOfConversation) {
                    }
                }
            }.start();
        }
    }

    /**
     * The five keys MsgType, CompName, CompIP, CompFlag and Content, with the strings stored as
     * bytes.
     */
    static Map<String, Object> request(String content) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("MsgType", 1);
        map.put("CompName", "web".getBytes());
        map.put("CompIP", ServiceConst.LOCAL_IP.getBytes());
        map.put("CompFlag", new byte[0]);
        map.put("Content", content.getBytes());
        return map;
    }

    /**
     * The reply must pass checkReturnBlock with 0; its second field, the upper-cased words, is
     * returned.
     */
    static String answer(MapMessage reply) throws Exception {
        String content = new String(reply.getBytes("Content"));
        assertEquals(0, MessageBlock.checkReturnBlock(content));
        return new MessageBlock().getReturnBlocks(content)[1];
    }

    @ClassRule
    public static final ExternalResource BROKER = Broker.RUNNING;

    @BeforeClass
    public static void connect() throws Exception {
        shared = Connections.getInstance().getJmqCommConnection();
        // Lowers the time-out on the shared settings to 2, from the 20 that JMQCommParaTest reads
        // from the shipped file, so the call with no server fails quickly.
        shared.getJmqCommPara().setTimeOut(2);
    }

    @AfterClass
    public static void disconnect() throws Exception {
        // Closed once after all tests, as every test uses the same shared connection.
        Connections.getInstance().closeConnection();
    }

    @Test
    public void serviceAsksAServerOnItsTopic() throws Exception {
        Answering server = new Answering(ServiceConst.POLY_NODESTATUS_NOTICE, false);
        Broker.Caller service = new Broker.Caller(ServiceConst.POLY_NODESTATUS_NOTICE, 1);
        // getPackage builds the XML block from {"node", "status"}; the server joins the words, so
        // the reply's second field is "NODE STATUS".
        MapMessage reply = service.call(request(service.getPackage(Arrays.asList(new Object[] {new String[] {"node", "status"}}))));
        assertEquals("NODE STATUS", answer(reply));
        assertEquals(1, server.conversations.get());
        server.close();
    }

    @Test
    public void conversationOnAQueueGoesOnAtTheReplysAddress() throws Exception {
        Answering server = new Answering(ServiceConst.POLY_POLICY_UPDATE, true);
        JMQSynchClient client = new JMQSynchClient(shared);
        // true selects a queue. The second message is expected to be answered by the same process
        // server, so the conversation count stays at 1.
        client.createClient(ServiceConst.POLY_POLICY_UPDATE, true);
        client.send(request(MessageBlock.getSendBlock(Arrays.asList(new Object[] {new String[] {"first"}}))));
        assertEquals("FIRST", answer(client.receive()));
        client.send(request(MessageBlock.getSendBlock(Arrays.asList(new Object[] {new String[] {"second"}}))));
        assertEquals("SECOND", answer(client.receive()));
        client.close();
        assertEquals(1, server.conversations.get());
        server.close();
    }

    @Test
    public void noAnswerBecomesCommunicationException() throws Exception {
        // With no server on the topic, the call is expected to fail with a CommunicationException
        // that wraps a JMSException.
        Broker.Caller service = new Broker.Caller(ServiceConst.POLY_HEARTBEAT_NOTICE, 1);
        try {
            service.call(request("nobody listens"));
            fail("answered without a server");
        } catch (CommunicationException expected) {
            assertTrue(expected.getCause() instanceof JMSException);
        }
        Answering server = new Answering(ServiceConst.POLY_HEARTBEAT_NOTICE, false);
        Map<String, Object> noMsgType = request("<MESSAGE><BLOCK><M>x</M></BLOCK></MESSAGE>");
        // Without MsgType, checkMsg in Answering throws, so the conversation ends with no reply
        // and the caller again gets CommunicationException.
        noMsgType.remove("MsgType");
        try {
            service.call(noMsgType);
            fail("a server answered a message that checkMsg refuses");
        } catch (CommunicationException expected) {
        }
        server.close();
    }

    @Test
    public void packagesBytesAndPrimarySeparator() throws Exception {
        Broker.Caller service = new Broker.Caller(ServiceConst.POLY_LICENSE_NOTICE, 1);
        // parsePackage is expected to return the first field.
        assertEquals("0", service.parsePackage("<MESSAGE><BLOCK><M>0</M><M>ok</M></BLOCK></MESSAGE>"));
        try {
            // A list whose element is not a String[] is expected to fail with the message "error
            // getPackage".
            service.getPackage(Arrays.asList("not a String[]"));
            fail("built a package of a plain string");
        } catch (CommunicationException expected) {
            assertEquals("error getPackage", expected.getMessage());
        }
        // As unsigned, -1 reads as 255. getByte(300) keeps the low eight bits: 300 - 256 = 44.
        assertEquals(255, service.byte2UnsignedInt((byte) -1));
        assertEquals(7, service.byte2UnsignedInt((byte) 7));
        assertEquals(44, service.getByte(300));
        // Empty fields are kept, leading and trailing ones included: three separators give "id",
        // "", "a.b" and "". Text without a separator gives one field.
        assertArrayEquals(new String[] {"id", "", "a.b", ""}, service.splitByPrimarySymbol("id\021\021a.b\021".getBytes()));
        assertArrayEquals(new String[] {"one"}, service.splitByPrimarySymbol("one".getBytes()));
        // Only checked not to throw, here with a negative byte.
        service.printPackage(new byte[] {10, -1});
    }
}
