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
     * Steps run in this order; an exception from any of them skips the rest and is discarded,
     * while consumer and session are always cleared.
     */
    public void close(){
        try {
            consumer.close();
            session.close();
            jmqCommConn.remServer(this);

        }catch (Exception e) {
        }finally {
            consumer = null;
            session = null;
        }
        logger.info("{}: {}", JMQServer.class.getName(), "总线服务端停止\u05b9");
    }

}
