/*
 * Publishes messages to one topic over a shared JMQCommConnection. createClient must succeed on a
 * connected link before send, which turns a JMQMessagePackage into a MapMessage. close releases
 * the producer and the session. The constructor only stores the connection and never registers
 * with it, so after a reconnect createClient has to be called again.
 */
package com.obvovio.commons.jms;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

public class JMQAsynchClient {

	private JMQCommConnection jmqCommConn;
	private Session session;
	private MessageProducer publisher;

	public JMQAsynchClient(JMQCommConnection jmqCommConn) {
		this.jmqCommConn = jmqCommConn;
	}

	public void createClient(String topicName) throws JMSException {
		if (!jmqCommConn.isConnected()) {
			throw new JMSException("连接失败");
		}
		Connection connection = jmqCommConn.getConnection();
		// The session is non-transacted and auto-acknowledged, and messages use NON_PERSISTENT
		// delivery, which JMS does not require the broker to keep across a failure.
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic topic = session.createTopic(topicName);
		publisher = session.createProducer(topic);
		publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
	}

	/**
	 * Publishes the package as the MapMessage that JMQAsynchServer accepts: the int property
	 * EvtType and the byte fields CompName, CompIP, CompFlag and Content, in the platform charset.
	 */
	public void send(JMQMessagePackage msgPackage) throws JMSException {
		if (publisher == null) {
			throw new JMSException("发布者未创建");
		}
		MapMessage message = session.createMapMessage();
		// All four string fields must be non-null here, because getBytes is called on each of
		// them.
		message.setIntProperty("EvtType", msgPackage.getMsgType());
		message.setBytes("CompName", msgPackage.getCompName().getBytes());
		message.setBytes("CompIP", msgPackage.getCompIP().getBytes());
		message.setBytes("CompFlag", msgPackage.getCompFlag().getBytes());
		message.setBytes("Content", msgPackage.getContent().getBytes());
		publisher.send(message);
	}

	public void close() {
		try {
			if (publisher != null)
				publisher.close();
			if (session != null)
				session.close();
		} catch (Exception ex) {
		} finally {
			// These are cleared even when closing throws, so a later send fails with JMSException
			// until createClient runs again.
			publisher = null;
			session = null;
		}
	}
}
