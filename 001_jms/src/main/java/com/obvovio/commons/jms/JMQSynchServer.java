/*
 * Listens on a named topic or queue and hands every incoming message to a subclass. The
 * constructor registers the server with the shared connection, and createServer, which needs that
 * connection to be up, opens a session and a consumer with this object as its listener. Each
 * message passes through onMessage to startProcessServer.
 */
package com.obvovio.commons.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JMQSynchServer extends JMQServer implements MessageListener {
    private boolean queue;
    private final Logger logger = LoggerFactory.getLogger(JMQAsynchServer.class);

    /**
     * Registration happens before createServer is called; JMQServer.close removes it again.
     */
    public JMQSynchServer(JMQCommConnection jmqCommConnection, String topicName, boolean queue) {
        jmqCommConn = jmqCommConnection;
        this.queue = queue;
        this.topicName = topicName;
        jmqCommConn.addServer(this);
    }

    public JMQSynchServer(JMQCommConnection jmqCommConnection, String topicName) {
        this(jmqCommConnection, topicName, false);
    }

    @Override
    public void createServer() throws JMSException {
        if (!jmqCommConn.isConnected()) {
            throw new JMSException("连接未建立！");
        }
        Connection connection = jmqCommConn.getConnection();
        //非事物会话，程序confirm接收到消息后会话将confirm消息的接收
        //创建会话
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination destination = null;
        if (!queue) {
            //创建话题
            destination = session.createTopic(topicName);
        } else {
            destination = session.createQueue(topicName);
        }
        //消费者
        consumer = session.createConsumer(destination);
        //指定处理消息的监听对象
        consumer.setMessageListener(this);
        logger.info("{}: {}", JMQSynchServer.class.getName(), "同步服务端启动");
    }

    /**
     * The JMS provider delivers a session's messages to its listener one at a time, so the next
     * message waits until startProcessServer returns.
     */
    public void onMessage(Message message) {
        logger.info("{}: {}", JMQSynchServer.class.getName(), "同步服务端监听程序接收到消息...");
        startProcessServer(message);
    }

    protected abstract void startProcessServer(Message message);
}
