package com.obvovio.commons.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JMQServer implements MessageListener {
    protected JMQCommConnection jmqCommConn;
    protected Session session;
    protected String topicName;
    protected MessageConsumer consumer;
    private final Logger logger = LoggerFactory.getLogger(JMQAsynchServer.class);

    public abstract void createServer()throws JMSException;

    /**
     * Consumer then session are closed; an exception skips the session's close and is discarded,
     * while the server is always unregistered and consumer and session are always cleared.
     */
    public void close(){
        try {
            consumer.close();
            session.close();

        }catch (Exception e) {
        }finally {
            jmqCommConn.remServer(this);
            consumer = null;
            session = null;
        }
        logger.info("{}: {}", JMQServer.class.getName(), "总线服务端停止\u05b9");
    }

}
