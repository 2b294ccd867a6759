package com.obvovio.commons.jms;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.MapMessage;

import javax.net.ssl.KeyManagerFactory;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;
import org.junit.rules.ExternalResource;

import com.obvovio.framework.core.exception.CommunicationException;

/**
 * Test helper: the real ActiveMQ broker, embedded, on ssl://localhost:61617 (the port of the
 * shipped config/jmsConfig.properties) with the broker's key store certs/broker.ks.
 */
final class Broker {
    private static BrokerService broker;

    /** As a test class's @ClassRule: the broker runs around all its tests. */
    static final ExternalResource RUNNING = new ExternalResource() {
        @Override
        protected void before() throws Exception {
            start();
        }

        @Override
        protected void after() {
            try {
                stop();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    };

    static void start() throws Exception {
        char[] password = "CHANGE_ME".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Broker.class.getResourceAsStream("/certs/broker.ks")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setSslContext(new SslContext(kmf.getKeyManagers(), null, null));
        broker.addConnector("ssl://localhost:61617");
        broker.start();
        broker.waitUntilStarted();
    }

    static void stop() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    /** A connection from the shipped settings, as a back-end component opens it. */
    static JMQCommConnection connect(JMQCommPara para) throws Exception {
        return new JMQCommConnection(para, "test", ServiceConst.LOCAL_IP, "");
    }

    /** A back end's event server that keeps what it is given. */
    static class Events extends JMQAsynchServer {
        final BlockingQueue<JMQMessagePackage> got = new LinkedBlockingQueue<JMQMessagePackage>();

        Events(JMQCommConnection conn, String topic, String filter) {
            super(conn, topic, filter);
        }

        @Override
        protected void processMsg(JMQMessagePackage msgPackage) {
            got.add(msgPackage);
        }
    }

    /** A back end's service on one topic, through the shared connection. */
    static class Caller extends Service {
        Caller(String topic, int connectionNo) throws Exception {
            super(topic, connectionNo);
        }

        @Override
        protected int checkPackage(JMQMessagePackage pkg) {
            return 0;
        }

        MapMessage call(Map<String, Object> map) throws CommunicationException {
            return sendAndReceive(map);
        }
    }
}
