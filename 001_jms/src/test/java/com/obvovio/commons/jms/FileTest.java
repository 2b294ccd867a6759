/*
 * Tests chunked file transfer over a request/reply topic. A single FileServer, registered in
 * @BeforeClass, starts one JMQSynchProcessServer per conversation. That process server reads a
 * header, answers "ready", calls receiveFile into a shared temp file, and replies "0", or "2" when
 * receiveFile throws JMSException. sendFile drives the client side in the same order: header, wait
 * for "ready", chunks flagged by NextPackage, then read the result.
 */
package com.obvovio.commons.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class FileTest {
    private static JMQCommConnection conn;
    private static File target;

    /** Takes a header, acknowledges it, receives the file and answers "0", or "2" on a bad chunk. */
    static class FileServer extends JMQSynchServer {
        FileServer() throws JMSException {
            super(conn, ServiceConst.POLY_BPFFILTER_POST);
            createServer();
        }

        @Override
        protected void startProcessServer(Message message) {
            // Each conversation gets its own process server, with its own synchronous client for
            // the replies; start sets it going.
            new JMQSynchProcessServer(jmqCommConn, new JMQSynchClient(jmqCommConn), message) {
                @Override
                protected void processMsg() {
                    try {
                        receive();
                        // The "ready" reply must come before receiveFile, because sendFile waits
                        // for it before sending any chunk.
                        send(RequestReplyTest.request("ready"));
                        String result = "0";
                        try {
                            receiveFile(target.getPath());
                        } catch (JMSException badChunk) {
                            result = "2";
                        }
                        send(RequestReplyTest.request(result));
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }.start();
        }
    }

    @ClassRule
    public static final ExternalResource BROKER = Broker.RUNNING;

    @BeforeClass
    public static void connect() throws Exception {
        conn = Broker.connect(new JMQCommPara());
        target = File.createTempFile("received", ".bin");
        new FileServer();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        conn.disconnect();
        target.delete();
    }

    private static String sendFile(int msgType, String... chunks) throws Exception {
        JMQSynchClient client = new JMQSynchClient(conn);
        client.createClient(ServiceConst.POLY_BPFFILTER_POST);
        client.send(RequestReplyTest.request("header"));
        assertEquals("ready", new String(client.receive().getBytes("Content")));
        for (int i = 0; i < chunks.length; i++) {
            Map<String, Object> chunk = RequestReplyTest.request(chunks[i]);
            // Every chunk carries the caller's MsgType, so a test can send chunks of a type that
            // receiveFile rejects.
            chunk.put("MsgType", msgType);
            // NextPackage is "true" on every chunk but the last. Three chunks, for example, give
            // "true", "true", "false", which tells the receiver where the file ends.
            chunk.put("NextPackage", String.valueOf(i < chunks.length - 1));
            client.send(chunk);
        }
        String result = new String(client.receive().getBytes("Content"));
        client.close();
        return result;
    }

    @Test
    public void receivesAFileInChunksInOrder() throws Exception {
        // The file is expected to be the chunks joined in the order they were sent.
        assertEquals("0", sendFile(0x11111, "first|", "second|", "third"));
        assertEquals("first|second|third", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void aChunkOfAnotherTypeFails() throws Exception {
        // A chunk of MsgType 1 makes receiveFile throw, so the server answers "2".
        assertEquals("2", sendFile(1, "not a file"));
    }
}
