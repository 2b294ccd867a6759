/*
 * Runs a request/reply exchange over JMS from the calling side. createClient opens a session, a
 * consumer on a temporary topic or queue, and one reusable MapMessage whose JMSReplyTo names that
 * temporary destination. send fills that message from a map, and receive waits on the temporary
 * destination and records the sender's reply-to. Until a MapMessage has come back through receive,
 * every send goes to the named negotiation destination; after that, sends go straight to the
 * peer's last reply-to address. close releases what createClient opened.
 */
package com.obvovio.commons.jms;

import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

public class JMQSynchClient {
    private JMQCommConnection jmqCommConn;
    private Session session;
    /**
     * Set by the Destination overload of createClient or by the JMSReplyTo of the last received
     * message; sends go here once negotiation is over.
     */
    private Destination producerDest;//发送地址
    private Destination negotiateDest;//协商地址
    private Destination replyDest;
    private MessageProducer negotiateProducer;//协商发送者
    private MessageProducer replyProducer;//发送者
    private MessageConsumer consumer;
    private MapMessage message;
    private boolean queue;
    /**
     * isFirstMsg is set only by the topic overload of createClient and cleared by the first send;
     * isFirstRecieveMsg is cleared only by receive, not receiveMessage. While either is true, send
     * uses negotiateProducer.
     */
    private boolean isFirstMsg;
    private boolean isFirstRecieveMsg;
    private static final int MSG_FILE = 0X11111;
    private int fileBufferSize = 2097152;

    public JMQSynchClient(JMQCommConnection jmqCommConnection) {
        jmqCommConn = jmqCommConnection;
        fileBufferSize = jmqCommConnection.getJmqCommPara().getFileBufferSize();
    }

    /**
     * Fails at once if the shared connection is down. Calling it again opens a new session and
     * reply destination and sets both first-message flags again, so the next send negotiates
     * again.
     */
    public void createClient(String topicName, boolean queue) throws JMSException {
        if (!jmqCommConn.isConnected()) {
            throw new JMSException("总线连接失败");
        }
        this.queue = queue;
        isFirstMsg = true;
        isFirstRecieveMsg = true;
        Connection connection = jmqCommConn.getConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        if (!queue) {
            negotiateDest = session.createTopic(topicName);
            replyDest = session.createTemporaryTopic();
        } else {
            negotiateDest = session.createQueue(topicName);
            replyDest = session.createTemporaryQueue();
        }
        //创建生产者
        negotiateProducer = session.createProducer(negotiateDest);
        //非持久
        negotiateProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        //不指定目标，发送时再指定地址
        replyProducer = session.createProducer(null);
        // Replies are persistent, while negotiation messages are not; the target is given on each
        // send from producerDest.
        replyProducer.setDeliveryMode(DeliveryMode.PERSISTENT);
        consumer = session.createConsumer(replyDest);
        message = session.createMapMessage();
        //消息类型
        message.setJMSType("MAP");
        // Set once on the shared message, so every send carries the address this client listens
        // on.
        message.setJMSReplyTo(replyDest);
    }

    public void createClient(String topicName) throws JMSException {
        createClient(topicName, false);
    }

    void createClient(Destination consumerDestination) throws JMSException {
        createClient(consumerDestination, false);
    }

    /**
     * Used to answer a received request: replies go to consumerDestination with no negotiation
     * step. The first-message flags are left as they are, so on an instance where the topic
     * overload never set them, send goes straight to producerDest.
     */
    void createClient(Destination consumerDestination, boolean queue) throws JMSException {
        if (!jmqCommConn.isConnected()) {
            throw new JMSException("");
        }
        this.queue = queue;
        Connection connection = jmqCommConn.getConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producerDest = consumerDestination;
        if (!queue) {
            replyDest = session.createTemporaryTopic();
        } else {
            replyDest = session.createTemporaryQueue();
        }
        replyProducer = session.createProducer(null);
        replyProducer.setDeliveryMode(DeliveryMode.PERSISTENT);
        consumer = session.createConsumer(replyDest);
        message = session.createMapMessage();
        message.setJMSType("MAP");
        message.setJMSReplyTo(replyDest);
    }

    private void sendNegotiate() throws JMSException {
        negotiateProducer.send(message);
    }

    /**
     * Example: after createClient("T"), send(a) goes to T, and a second send(b) still goes to T
     * because no reply has come through receive yet; once receive returns a reply whose JMSReplyTo
     * is R, send(c) goes to R.
     */
    public void send(Map<String, Object> map) throws JMSException {
        createMsg(map);
        if (isFirstMsg || isFirstRecieveMsg) {
            sendNegotiate();
            isFirstMsg = false;
        } else {
            replyProducer.send(producerDest, message);
        }

    }

    /**
     * timeOut is in seconds, and 0 becomes receive(0), which in JMS waits without limit. A timeout
     * throws instead of returning null. Unlike receive, this method neither casts to MapMessage
     * nor ends negotiation.
     */
    Message receiveMessage(int timeOut) throws JMSException {
        Message msg = consumer.receive(timeOut * 1000);
        if (msg == null) {
            throw new JMSException("接收消息超时");
        }
        producerDest = msg.getJMSReplyTo();
        return msg;
    }

    Message receiveMessage() throws JMSException {
        int timeOut = jmqCommConn.getJmqCommPara().getTimeOut();
        return receiveMessage(timeOut);
    }

    public MapMessage receive(int timeOut) throws JMSException {
        Message msg = consumer.receive(timeOut * 1000);
        if (msg == null) {
            throw new JMSException("接收消息超时");
        }
        MapMessage mm = (MapMessage) msg;
        producerDest = msg.getJMSReplyTo();
        isFirstRecieveMsg = false;
        return mm;
    }


    public MapMessage receive() throws JMSException {
        int timeOut = jmqCommConn.getJmqCommPara().getTimeOut();
        return receive(timeOut);
    }

    /**
     * Requires createClient first, or message is null. String, Integer, Double, Long and Float
     * values become message properties, byte[] values become map body fields, and nulls or other
     * types are dropped. Keys from earlier sends stay on the reused message unless they are
     * overwritten.
     */
    protected void createMsg(Map<String, Object> map) throws JMSException {
        if (message == null) {
            throw new JMSException("消息对象为空");
        }
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof String) {
                message.setStringProperty(key, (String) value);
            }
            if (value instanceof Integer) {
                message.setIntProperty(key, (Integer) value);
            }
            if (value instanceof Double) {
                message.setDoubleProperty(key, (Double) value);
            }
            if (value instanceof Long) {
                message.setLongProperty(key, (Long) value);
            }
            if (value instanceof byte[]) {
                message.setBytes(key, (byte[]) value);
            }
            if (value instanceof Float) {
                message.setFloatProperty(key, (Float) value);
            }

        }

    }

    /**
     * The first failure skips the remaining steps and is swallowed, but the finally block still
     * clears these five fields.
     */
    public void close() {
        try {
            if (negotiateProducer != null) {
                negotiateProducer.close();
            }
            if (replyProducer != null) {
                replyProducer.close();
            }
            if (consumer != null) {
                consumer.close();
            }
            if (session != null) {
                session.close();
            }
            if (replyDest != null) {
                if (replyDest instanceof TemporaryTopic) {
                    ((TemporaryTopic) replyDest).delete();
                } else if (replyDest instanceof TemporaryQueue) {
                    ((TemporaryQueue) replyDest).delete();
                }
            }
        } catch (Exception e) {

        } finally {
            negotiateProducer = null;
            replyProducer = null;
            consumer = null;
            session = null;
            replyDest = null;
        }

    }
}
