/*
 * Runs the library end to end in one process. startBroker brings up an embedded SSL broker, then
 * main takes the shared connection from Connections and registers a request/reply server and an
 * event printer on it. For each command-line word, or "hello" and "bus", it makes one request
 * through a Service and publishes one event. The broker must be up before the connection opens,
 * and both servers must be registered before anything is sent. main waits up to ten seconds for
 * the events, closes everything down to the broker, and only then fails if an event was missing.
 */
package com.obvovio.example;

import com.obvovio.commons.jms.Connections;
import com.obvovio.commons.jms.JMQAsynchClient;
import com.obvovio.commons.jms.JMQAsynchServer;
import com.obvovio.commons.jms.JMQCommConnection;
import com.obvovio.commons.jms.JMQMessagePackage;
import com.obvovio.commons.jms.JMQSynchClient;
import com.obvovio.commons.jms.JMQSynchProcessServer;
import com.obvovio.commons.jms.JMQSynchServer;
import com.obvovio.commons.jms.MessageBlock;
import com.obvovio.commons.jms.Service;
import com.obvovio.commons.jms.ServiceConst;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.net.ssl.KeyManagerFactory;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;

/**
 * Example: starts the real ActiveMQ broker embedded over SSL on localhost (the host's part), then
 * uses the library as a back end does, one request and one event for each word of the command line.
 */
public class BusExample {

    /** Answers each request with the package ["0", the word in upper case]. */
    static class StatusServer extends JMQSynchServer {
        /**
         * The constructor does not register the server; main calls createServer.
         */
        StatusServer(JMQCommConnection conn) {
            super(conn, ServiceConst.POLY_NODESTATUS_NOTICE);
        }

        @Override
        protected void startProcessServer(Message message) {
            // One process server per incoming conversation, each with its own JMQSynchClient to
            // send the reply.
            new JMQSynchProcessServer(jmqCommConn, new JMQSynchClient(jmqCommConn), message) {
                @Override
                protected void processMsg() {
                    try {
                        MapMessage request = receive();
                        checkMsg(request);
                        // Only the first field of the request's block is used, so "hello" gets the
                        // reply block ["0", "HELLO"].
                        String word = MessageBlock.getAllContents(new String(request.getBytes("Content")))[0];
                        String reply = MessageBlock.getSendBlock(Arrays.asList(new Object[] {new String[] {"0", word.toUpperCase()}}));
                        send(map(reply));
                    } catch (Exception ex) {
                        // On failure no reply is sent, so the asking side gets no answer; as
                        // RequestReplyTest shows, a missing answer ends in CommunicationException.
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /** The back end's service that asks the status server. */
    static class StatusService extends Service {
        StatusService() throws Exception {
            // Uses the one-argument Service constructor, which leaves the choice of connection to
            // Service.
            super(ServiceConst.POLY_NODESTATUS_NOTICE);
        }

        @Override
        protected int checkPackage(JMQMessagePackage pkg) {
            return 0;
        }

        String ask(String word) throws Exception {
            MapMessage reply = sendAndReceive(map(getPackage(Arrays.asList(new Object[] {new String[] {word}}))));
            String content = new String(reply.getBytes("Content"));
            // checkReturnBlock returns 2 for anything other than a well-formed two-field reply
            // block, so only such a reply gets past this check.
            if (MessageBlock.checkReturnBlock(content) != 0) {
                throw new IllegalStateException("bad reply: " + content);
            }
            return String.join(" ", parsePackageArray(content));
        }
    }

    /** Prints each event it gets. */
    static class EventPrinter extends JMQAsynchServer {
        /**
         * Counted down once per printed event; main waits on it before shutting down.
         */
        final CountDownLatch expected;

        EventPrinter(JMQCommConnection conn, int count) {
            super(conn, ServiceConst.POLY_EVENT_POST);
            // One count per word, matching the one event main publishes for each word.
            expected = new CountDownLatch(count);
        }

        @Override
        protected void processMsg(JMQMessagePackage event) {
            System.out.println("event " + event.getMsgType() + " from " + event.getCompName() + ": " + event.getContent());
            expected.countDown();
        }
    }

    /**
     * The five keys each message here carries, with strings as bytes and MsgType fixed at 1;
     * without MsgType, checkMsg refuses a message.
     */
    static Map<String, Object> map(String content) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("MsgType", 1);
        map.put("CompName", "example".getBytes());
        map.put("CompIP", ServiceConst.LOCAL_IP.getBytes());
        map.put("CompFlag", new byte[0]);
        map.put("Content", content.getBytes());
        return map;
    }

    public static void main(String[] args) throws Exception {
        // Without arguments the words are "hello" and "bus", giving two requests and two events.
        String[] words = args.length > 0 ? args : new String[] {"hello", "bus"};
        BrokerService broker = startBroker();

        Connections connections = Connections.getInstance();
        JMQCommConnection conn = connections.getJmqCommConnection();
        // Stops before any server is registered when the connection from the settings did not
        // open.
        if (!conn.isConnected()) {
            throw new IllegalStateException("the bus connection did not open");
        }
        StatusServer server = new StatusServer(conn);
        server.createServer();
        EventPrinter printer = new EventPrinter(conn, words.length);
        printer.createServer();

        // Requests go one at a time; each ask waits for its reply or fails.
        StatusService service = new StatusService();
        for (String word : words) {
            System.out.println("reply to " + word + ": " + service.ask(word));
        }
        JMQAsynchClient client = new JMQAsynchClient(conn);
        client.createClient(ServiceConst.POLY_EVENT_POST);
        for (int i = 0; i < words.length; i++) {
            // Event types count from 1, and each event's content is its word.
            client.send(new JMQMessagePackage(i + 1, "example", ServiceConst.LOCAL_IP, "", words[i]));
        }
        // The result is kept so that everything is closed before a missing event is reported.
        boolean allEvents = printer.expected.await(10, TimeUnit.SECONDS);

        // Shutdown runs in the reverse order of setup: client and servers first, then the
        // connection, and the broker last.
        client.close();
        printer.close();
        server.close();
        connections.closeConnection();
        broker.stop();
        broker.waitUntilStopped();
        if (!allEvents) {
            throw new IllegalStateException("not every event arrived");
        }
    }

    /** The embedded broker on ssl://localhost:61617 with its key store certs/broker.ks. */
    static BrokerService startBroker() throws Exception {
        char[] password = "CHANGE_ME".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = BusExample.class.getResourceAsStream("/certs/broker.ks")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        BrokerService broker = new BrokerService();
        // Non-persistent, so messages live only in memory and nothing is written to disk.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Only key managers are given, so the broker presents the certificate from broker.ks; the
        // trust managers and the random source are null.
        broker.setSslContext(new SslContext(kmf.getKeyManagers(), null, null));
        broker.addConnector("ssl://localhost:61617");
        broker.start();
        // Blocks until the broker runs, so the connection that main opens next finds it listening.
        broker.waitUntilStarted();
        return broker;
    }
}
