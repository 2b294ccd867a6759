/*
 * Handles one incoming request as a task whose run calls the subclass's processMsg and then closes
 * the shared JMQSynchClient. The triggering message is held in message: the first receive or file
 * receive returns it without waiting, and later receives wait on the client's reply destination.
 * send rebuilds the client aimed at the triggering message's JMSReplyTo, so later receives read
 * what the peer sends back. receiveFile rebuilds a file from a chain of MSG_FILE packages.
 */
package com.obvovio.commons.jms;

import com.obvovio.commons.util.ThreadBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JMQSynchProcessServer extends ThreadBase {
    /**
     * Shared by receive and receiveFile, so whichever runs first consumes the stored message.
     */
    private boolean isFirstReceive;
    private Message message;
    private JMQCommConnection jmqCommConn;
    private JMQSynchClient jmqSynchClient;
    private static final int MSG_FILE = 0X11111;
    private final Logger logger = LoggerFactory.getLogger(JMQAsynchServer.class);


    public JMQSynchProcessServer(JMQCommConnection jmqCommConnection, JMQSynchClient jmqSynchClient, Message message) {
        this.jmqSynchClient = jmqSynchClient;
        this.jmqCommConn = jmqCommConnection;
        this.message = message;
        this.isFirstReceive = true;

    }

    /**
     * Later calls need the client to have a consumer, such as the one send sets up through
     * createClient. A message that is not a MapMessage throws ClassCastException.
     */
    public MapMessage receive(int timeOut) throws JMSException {
        MapMessage msg = null;
        if (isFirstReceive) {
            msg = (MapMessage) getMessage();
            isFirstReceive = false;
        } else {
            msg = (MapMessage) jmqSynchClient.receiveMessage(timeOut);
        }
        return msg;
    }

    /**
     * Any existing file at fileName is deleted, then each package's Content is written in arrival
     * order until a package has NextPackage false. Example: packages marked true, true, false give
     * three writes, and then the loop ends. A timeout or a bad package throws and leaves a partly
     * written file; the stream is closed either way.
     */
    public void receiveFile(String fileName, int timeOut) throws JMSException, FileNotFoundException, IOException {
        boolean nextPackage = true;
        JMQMessagePackage fileMsgPackage = null;
        BufferedOutputStream bufferedOutputStream = null;
        byte[] content = null;
        try {
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileName));
            while (nextPackage) {
                fileMsgPackage = receiveFile(timeOut);
                content = fileMsgPackage.getFileContent();
                nextPackage = fileMsgPackage.isNextPackage();
                bufferedOutputStream.write(content);
                bufferedOutputStream.flush();
            }
        } finally {
            try {
                bufferedOutputStream.close();
            } catch (Exception e) {
            }
        }


    }

    public void receiveFile(String fileName) throws JMSException, FileNotFoundException, IOException {
        int timeOut = jmqCommConn.getJmqCommPara().getTimeOut();
        receiveFile(fileName, timeOut);
    }

    /**
     * Each package is checked before parsing, so a non-file message stops the transfer with a
     * JMSException.
     */
    private JMQMessagePackage receiveFile(int timeOut) throws JMSException {
        JMQMessagePackage filePackage = null;
        if (isFirstReceive) {
            Message msg = getMessage();
            checkFileMsg(msg);
            filePackage = parseFileMsg(msg);
            isFirstReceive = false;
        } else {
            Message msg = jmqSynchClient.receiveMessage(timeOut);
            checkFileMsg(msg);
            filePackage = parseFileMsg(msg);
        }
        return filePackage;
    }

    public MapMessage receive() throws JMSException {
        int timeOut = jmqCommConn.getJmqCommPara().getTimeOut();
        return receive(timeOut);
    }

    /**
     * Each call opens a new session, temporary reply destination and consumer on the client and
     * sends to the triggering message's reply-to, naming the new temporary destination as
     * JMSReplyTo.
     */
    public void send(Map<String, Object> msg) throws JMSException {
        jmqSynchClient.createClient(getMessage().getJMSReplyTo());
        jmqSynchClient.send(msg);
    }

    /**
     * Every failure inside, including a MsgType that cannot be read as an int or a missing byte
     * field, is rethrown as one format-error JMSException.
     */
    protected void checkMsg(Message message) throws JMSException {
        if (message instanceof MapMessage) {
            MapMessage mm = (MapMessage) message;
            try {
                mm.getIntProperty("MsgType");
                if (mm.getBytes("CompName") == null ||
                        mm.getBytes("CompIP") == null ||
                        mm.getBytes("CompFlag") == null ||
                        mm.getBytes("Content") == null) {
                    throw new JMSException("");
                }
            } catch (Exception ex) {
                throw new JMSException("消息格式错误");
            }
        } else {
            throw new JMSException("消息格式错误");
        }
    }

    private JMQMessagePackage parseMsg(Message msg) throws JMSException {
        MapMessage mm = (MapMessage) msg;
        int msgType = mm.getIntProperty("MsgType");
        String compName = new String(mm.getBytes("CompName"));
        String compIP = new String(mm.getBytes("CompIP"));
        String compFlag = new String(mm.getBytes("CompFlag"));
        String content = new String(mm.getBytes("Content"));
        return new JMQMessagePackage(msgType, compName, compIP, compFlag, content);

    }

    private JMQMessagePackage parseFileMsg(Message msg) throws JMSException {
        MapMessage mm = (MapMessage) msg;
        byte[] content = mm.getBytes("Content");
        boolean nextPackage = mm.getBooleanProperty("NextPackage");
        return new JMQMessagePackage(content, nextPackage);
    }

    public void run() {
        try {
            processMsg();

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("{}: {}", JMQSynchProcessServer.class.getName(), ex.getMessage());
        } finally {
            // The client is closed whether processMsg returns or throws.
            close();
        }

    }

    private void close() {
        jmqSynchClient.close();
    }

    /**
     * Subclasses put the exchange here; run logs any runtime exception it throws.
     */
    protected abstract void processMsg();

    /**
     * The same checks as checkMsg, plus MsgType must equal MSG_FILE.
     */
    protected void checkFileMsg(Message message) throws JMSException {
        if (message instanceof MapMessage) {
            MapMessage mm = (MapMessage) message;
            try {
                int msgType = mm.getIntProperty("MsgType");
                //是否是文件类型的消息
                if (msgType != MSG_FILE) {
                    throw new JMSException("文件消息格式错误");
                }
                if (mm.getBytes("CompName") == null ||
                        mm.getBytes("CompIP") == null ||
                        mm.getBytes("CompFlag") == null ||
                        mm.getBytes("Content") == null) {
                    throw new JMSException("");
                }
            } catch (Exception ex) {
                throw new JMSException("文件消息格式错误");
            }
        } else {
            throw new JMSException("文件消息格式错误");
        }
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Replacing the message before the first receive changes what that receive returns and where
     * send replies.
     */
    public void setMessage(Message message) throws JMSException {
        this.message = message;
    }
}
