/*
 * Base class for topic listeners. A subclass supplies processMsg, and each incoming message is
 * checked, wrapped in a JMQMessagePackage and handed to it. Both constructors register the
 * instance with its JMQCommConnection, so restoreConnect and the monitor thread call createServer
 * again after a reconnect. The first createServer call is left to the caller.
 */
package com.obvovio.commons.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JMQAsynchServer extends JMQServer {
	private String filterCondition;

	private final Logger logger = LoggerFactory.getLogger(JMQAsynchServer.class);

	/**
	 * filterCondition is used as a JMS message selector. When it is null or empty, the consumer
	 * subscribes to every message on the topic.
	 */
	public JMQAsynchServer(JMQCommConnection jmqCommConn, String topicName,
			String filterCondition) {
		super();
		this.jmqCommConn = jmqCommConn;
		this.topicName = topicName;
		this.filterCondition = filterCondition;
		jmqCommConn.addServer(this);
	}

	public JMQAsynchServer(JMQCommConnection jmqCommConn, String topicName) {
		super();
		this.jmqCommConn = jmqCommConn;
		this.topicName = topicName;
		jmqCommConn.addServer(this);
	}

	@Override
	public void createServer() throws JMSException {
		if (jmqCommConn == null || !jmqCommConn.isConnected()) {
			throw new JMSException("无效的通信连接");
		}
		Connection connection = jmqCommConn.getConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic topic = session.createTopic(topicName);
		if (filterCondition == null || filterCondition.equals("")) {
			consumer = session.createConsumer(topic);
		} else {
			consumer = session.createConsumer(topic, filterCondition);
		}
		consumer.setMessageListener(this);
		logger.info("异步服务端启动");
	}

	/**
	 * Any failure, whether a rejected format or an exception from processMsg, is only logged.
	 * Because the listener then returns normally under auto-acknowledge, the message is treated as
	 * consumed and is not redelivered.
	 */
	public void onMessage(final Message message) {
		try {

			checkMsg(message);
			MapMessage mm = (MapMessage) message;

			processMsg(new JMQMessagePackage(mm));

		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
	}

	protected abstract void processMsg(JMQMessagePackage msgPackage);

	/**
	 * Accepts only a MapMessage that carries an int EvtType property and all four byte fields
	 * non-null. Any failure inside, including the throw for a null field, is replaced by a single
	 * format-error JMSException.
	 */
	protected void checkMsg(final Message message) throws JMSException {
		if (message instanceof MapMessage) {
			MapMessage mm = (MapMessage) message;

			try {

				// The value is discarded; the call only confirms that the property can be read as
				// an int.
				mm.getIntProperty("EvtType");

				byte[] compName = mm.getBytes("CompName");

				byte[] compIP = mm.getBytes("CompIP");
				byte[] compFlag = mm.getBytes("CompFlag");
				byte[] content = mm.getBytes("Content");
				if (compName == null || compIP == null || compFlag == null
						|| content == null) {
					throw new JMSException("");
				}
			} catch (Exception ex) {
				throw new JMSException("消息格式错误");
			}
		} else {
			throw new JMSException("消息格式错误");
		}
	}
}
