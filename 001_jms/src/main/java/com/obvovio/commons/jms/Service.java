/*
 * Base for services that exchange map messages with a JMS topic over a shared connection. The
 * constructor takes the connection from the Connections singleton, and each sendAndReceive or send
 * call opens a fresh JMQSynchClient on topicName, uses it and closes it. getPackage and the
 * parsePackage methods wrap MessageBlock to build and read the MESSAGE/BLOCK/M payload, and
 * subclasses supply checkPackage.
 */
package com.obvovio.commons.jms;

import com.obvovio.commons.util.CharTurn;
import com.obvovio.exception.EncryptionException;
import com.obvovio.framework.core.exception.CommunicationException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Service {
	
	protected String topicName;
	
    protected JMQCommConnection jmqCC;
    
    private static final Logger logger = LoggerFactory.getLogger(Service.class);
	
	/**
	 * public construction method
	 * 
	 * @throws CommunicationException
	 * @throws IOException 
	 */
	public Service(String topicName,int jmsConnectionNO) throws CommunicationException, IOException, EncryptionException {
		this.topicName = topicName;
		try {
			// Connection 2 is used only when asked for and present; any other number, or a null
			// second connection, falls back to the first. A JMSException from the lookup becomes a
			// CommunicationException.
			if(jmsConnectionNO==2&&Connections.getInstance().getJmqCommConnection2()!=null){
				this.jmqCC=Connections.getInstance().getJmqCommConnection2();
			}else{
			  this.jmqCC = Connections.getInstance().getJmqCommConnection();
			}
		} catch (JMSException ex) {
			throw new CommunicationException(ex);
		}
	}
	
	public Service(String topicName) throws CommunicationException, IOException, EncryptionException {
		this(topicName,1);
	}

	protected String getPackage(Collection col) throws CommunicationException{
		try {
			// Any failure here, such as a ClassCastException for a non-String[] element, surfaces
			// as a CommunicationException with the fixed text "error getPackage".
			return MessageBlock.getSendBlock(col);
		} catch (Exception ex) {
			throw new CommunicationException("error getPackage");
		}
	}
	
	protected String parsePackage(String content) throws IOException, JDOMException{
	    return MessageBlock.getReturnBlock(content);
	}
	
	protected String[] parsePackageArray(String content) throws IOException, JDOMException{
        // getReturnBlocks is an instance method, so a throwaway MessageBlock is created; it
        // returns every child element of the first BLOCK.
        MessageBlock mb = new MessageBlock();
        return mb.getReturnBlocks(content);
    }
	
	protected abstract int checkPackage(JMQMessagePackage pkg);
	
	protected MapMessage sendAndReceive(Map<String, Object> map) throws CommunicationException {
		JMQSynchClient jmqClient = null;
		// The client is built per call and closed in finally on success and on failure; the null
		// check covers a constructor that threw before assignment.
		try {
			jmqClient = new JMQSynchClient(jmqCC);
			jmqClient.createClient(this.topicName);
			jmqClient.send(map);
			logger.info("命令客户端发送消息：\n[消息主题]\n"+this.topicName);
			MapMessage jmqMsg = jmqClient.receive();
			logger.info("命令客户端接收消息：\n");
			return jmqMsg;
		} catch (Exception e) {
			throw new CommunicationException(e);
		} finally {
		    if (jmqClient != null) {
		        jmqClient.close();
		    }
		}
	}
	
    protected void send(Map<String, Object> map) throws CommunicationException {
        JMQSynchClient jmqClient = null;
        try {
            jmqClient = new JMQSynchClient(jmqCC);
            jmqClient.createClient(this.topicName);
            jmqClient.send(map);
            logger.info("命令客户端发送消息：\n[消息主题]\n"+this.topicName+"\n");
        } catch (Exception e) {
            throw new CommunicationException(e);
        } finally {
            if (jmqClient != null) {
                jmqClient.close();
            }
        }
    }
	
	/**
	 * 将byte转换为int
	 * 
	 * @param h
	 *            byte
	 * @return int
	 */
	protected int byte2UnsignedInt(byte h) {
		int b;
		if (h < 0) {
			// Adds 256 to negative bytes: -1 becomes 255, -128 becomes 128.
			b = 256 + h;
		} else {
			b = h;
		}
		return b;
	}

	/**
	 * 将int转换为byte
	 * 
	 * @param h
	 *            int
	 * @return byte
	 */
	protected byte getByte(int h) {
		// Keeps only the low 8 bits: 255 becomes -1 and 256 becomes 0.
		return (byte) h;
	}

	/**
	 * 根据按一级分隔符'\021'分隔
	 */
	protected String[] splitByPrimarySymbol(byte[] data) {
		// The bytes are decoded with the platform default charset before splitting on character
		// 17, which is what the octal escape '\021' denotes.
		String ret = new String(data);
		return CharTurn.splitBySymbol(ret, '\021');
	}
	
	protected void printPackage(byte[] data) {
		for (int i=0;i<data.length;i++){
			// Each byte is logged on its own line as two hex digits and a space; for example -1
			// gives "ff " and 10 gives "0a ".
			String byteStr=Integer.toHexString(byte2UnsignedInt(data[i]));		
			logger.info(byteStr.length()==1?"0"+byteStr+" ":byteStr+" ");
		}		
	}
}
