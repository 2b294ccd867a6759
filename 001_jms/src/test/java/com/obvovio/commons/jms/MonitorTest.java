/*
 * Checks the connection monitor end to end. This test starts and stops the broker itself instead
 * of using Broker.RUNNING, and sets the monitor interval to 1. It then drops the broker under a
 * live connection and waits for the monitor to reconnect and restore the event server.
 */
package com.obvovio.commons.jms;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MonitorTest {
    @After
    public void stopBroker() throws Exception {
        // Runs after the test even when it fails partway, so the broker is not left running.
        Broker.stop();
    }

    @Test
    public void reconnectsADroppedConnectionAndRestartsItsServers() throws Exception {
        Broker.start();
        JMQCommPara para = new JMQCommPara();
        para.setMonitorInterval(1);
        JMQCommConnection conn = Broker.connect(para);
        // a reconnect ends the first monitor; the next registration must start another
        conn.reConnect(para);
        Broker.Events server = new Broker.Events(conn, ServiceConst.POLY_SYSLOG_POST, null);
        server.createServer();

        Broker.stop();
        // Polls up to 100 times at 100 ms, about ten seconds, for the connection to notice the
        // broker has gone.
        for (int i = 0; i < 100 && conn.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(conn.isConnected());
        Broker.start();

        JMQMessagePackage got = null;
        // Up to 30 rounds of a 500 ms poll. A message is sent only while connected, and sent again
        // each round, because the reconnect and the server's restoration may lag behind the
        // broker's restart.
        for (int i = 0; i < 30 && got == null; i++) {
            if (conn.isConnected()) {
                JMQAsynchClient client = new JMQAsynchClient(conn);
                client.createClient(ServiceConst.POLY_SYSLOG_POST);
                client.send(new JMQMessagePackage(1, "log", ServiceConst.LOCAL_IP, "", "line"));
                client.close();
            }
            got = server.got.poll(500, MILLISECONDS);
        }
        assertEquals("line", got.getContent());
        conn.disconnect();
    }
}
