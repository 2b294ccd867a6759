/*
 * Builds and reads the XML exchanged as command payloads: a MESSAGE root holding BLOCK elements
 * whose M children carry fields in order. getSendBlock turns string arrays into such a document,
 * and the getReturnBlock* readers pull fields out of the first BLOCK of a reply. The
 * checkReturnBlock* methods return 0 only when a reply has the M count that the matching reader
 * expects, else 2. Every DOM parse goes through createBuilder. The getResp*XML methods build a
 * separate Responses/Response document for mail, SMS and SNMP trap replies.
 */
package com.obvovio.commons.jms;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBlock {
	private static final Logger logger = LoggerFactory.getLogger(JMQAsynchServer.class);

	/**
	 * 创建不解析外部实体的XML解析器
	 */
	private static SAXBuilder createBuilder() {
		// External general and parameter entities and the external DTD are switched off so a
		// received document cannot make the parser load outside content. An internal DTD subset is
		// still read.
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return sb;
	}

	/**
	 * Each element of blockCol must be a String[]; each array becomes one BLOCK and each string
	 * one M inside it, in array order. For example, a collection of {"a","b"} and {"c"} yields two
	 * BLOCKs, the first with M a and M b, the second with M c. An empty collection gives a bare
	 * MESSAGE root, and any other element type throws ClassCastException at the cast.
	 */
	public static String getSendBlock(Collection blockCol) throws IOException {

		Element block = null;

		/* 根 */
		Element rootElement = new Element("MESSAGE");
		Document messageDocument = new Document(rootElement);

		Iterator it = blockCol.iterator();
		/* BLOCK */
		Element m = null;
		String[] messages = null;

		while (it.hasNext()) {
			block = new Element("BLOCK");
			rootElement.addContent(block);

			messages = (String[]) it.next();
			for (int i = 0; i < messages.length; i++) {
				m = new Element("M");
				m.addContent(messages[i]);
				// Inserting at index i appends, since the BLOCK holds exactly i children at this
				// point, so M order follows the array.
				block.addContent(i, m);
			}

		}

		Format format = Format.getPrettyFormat();
		// The gb2312 setting names the encoding in the XML declaration, but the result is still a
		// Java String, so the actual bytes are decided by whoever encodes it later.
		format.setEncoding("gb2312");

		XMLOutputter outputter = new XMLOutputter(format);
		final StringWriter sw = new StringWriter();
		outputter.output(messageDocument, sw);

		return sw.toString();
	}

	/**
	 * 解析返回的XML文档，获取返回数值 <MESSAGE>
	 * 
	 * <BLOCK><M>0</M></BLOCK>
	 * 
	 * </MESSAGE>
	 * 
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static String getReturnBlock(String receivedMessage) throws IOException, JDOMException {
		// Reads the first M element of the first BLOCK; whitespace between the tags is skipped. A
		// missing BLOCK causes a NullPointerException.
		SAXBuilder sb = createBuilder();
		Document doc = sb.build(new StringReader(receivedMessage));
		Element root = doc.getRootElement();
		Element block = root.getChild("BLOCK");

		// getValue joins the text of the M and of any elements nested in it, without trimming; a
		// BLOCK with no M throws IndexOutOfBoundsException.
		String returnStr = ((Element) block.getChildren("M").get(0)).getValue();
		logger.info("{}: {}", MessageBlock.class.getName(), "返回信息：" + returnStr);
		return returnStr;
	}

	/**
	 * 解析KMC返回的XML文档，获取返回信息 <MESSAGE>
	 * 
	 * <BLOCK><M>0</M></BLOCK>
	 * 
	 * </MESSAGE>
	 * 
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static String getReturnBlockKmc(String receivedMessage) throws IOException, JDOMException {
		// Same steps and result as getReturnBlock: the first M of the first BLOCK,
		// NullPointerException without a BLOCK, IndexOutOfBoundsException without an M.
		// checkReturnBlockKmc accepts only a BLOCK with exactly one M.
		SAXBuilder sb = createBuilder();
		Document doc = sb.build(new StringReader(receivedMessage));
		Element root = doc.getRootElement();
		Element block = root.getChild("BLOCK");

		String returnStr = ((Element) block.getChildren("M").get(0)).getValue();
		logger.info("{}: {}", MessageBlock.class.getName(), "返回信息：" + returnStr);
		return returnStr;
	}

	/**
	 * Unlike the static readers this is an instance method, and it takes every child element of
	 * the first BLOCK, not only M, in document order. For example, <BLOCK><M>a</M><X>b</X></BLOCK>
	 * gives {"a","b"}; an empty BLOCK gives a zero-length array, and a missing BLOCK a
	 * NullPointerException.
	 */
	public String[] getReturnBlocks(String receivedMessage) throws IOException, JDOMException {
		SAXBuilder sb = createBuilder();
		Document doc = sb.build(new StringReader(receivedMessage));
		Element root = doc.getRootElement();
		Element block = root.getChild("BLOCK");

		Collection msgCol = block.getChildren();

		Iterator iter = msgCol.iterator();
		// The array is sized from the list and filled through its iterator, so both walk the same
		// children in step.
		String[] msgs = new String[msgCol.size()];
		for (int i = 0; i < msgs.length; i++) {
			msgs[i] = ((Element) iter.next()).getValue();
		}
		return msgs;
	}

	/**
	 * 解析探针返回的返回的XML文档，获取返回结果 <MESSAGE>
	 * 
	 * <BLOCK><M>CmdID</M> <M>commandSeq</M> <M>0
	 * (返回码)</M><M>""or提示信息</M></BLOCK>
	 * 
	 * </MESSAGE>
	 * 
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static String getReturnBlockAgent(String receivedMessage) throws IOException, JDOMException {
		// Joins the third and fourth M elements: return code then message. For example, "0" and
		// "" give "0". Whitespace between the M elements is skipped.
		SAXBuilder sb = createBuilder();
		Document doc = sb.build(new StringReader(receivedMessage));
		Element root = doc.getRootElement();
		Element block = root.getChild("BLOCK");

		// Fewer than four M elements throw IndexOutOfBoundsException; checkReturnBlockAgent
		// accepts exactly four, so calling it first guards this read.
		List<Element> ms = block.getChildren("M");
		String returnStr = ms.get(2).getValue() + ms.get(3).getValue();
		logger.info("{}: {}", MessageBlock.class.getName(), "返回信息：" + returnStr);
		return returnStr;
	}

	/**
	 * 解析数据传送服务返回的返回的XML文档，获取返回结果 <MESSAGE>
	 * 
	 * <BLOCK><M>commandSeq</M> <M>0 (返回码)</M><M>""or提示信息</M></BLOCK>
	 * 
	 * </MESSAGE>
	 * 
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static String getReturnBlockAgentManger(String receivedMessage) throws IOException, JDOMException {
		// Joins the second and third M elements: return code then message, as getReturnBlockAgent
		// does.
		SAXBuilder sb = createBuilder();
		Document doc = sb.build(new StringReader(receivedMessage));
		Element root = doc.getRootElement();
		Element block = root.getChild("BLOCK");

		// Needs at least three M elements; checkReturnBlockAgentManger accepts exactly three.
		List<Element> ms = block.getChildren("M");
		String returnStr = ms.get(1).getValue() + ms.get(2).getValue();
		logger.info("{}: {}", MessageBlock.class.getName(), "返回信息：" + returnStr);
		return returnStr;
	}

	/**
	 * 检查返回的信息是否正确
	 * 
	 * @param receivedMessage
	 * @return 0 正确, 2 错误
	 */
	public static int checkReturnBlock(String receivedMessage) {
		// Returns 0 only when the root is MESSAGE and its first BLOCK has exactly two M children;
		// other child elements are not counted. Parse errors, IO errors and runtime failures such
		// as the NullPointerException from a null string are logged and reported as 2, so no
		// Exception escapes.
		try {
			SAXBuilder sb = createBuilder();
			Document doc = sb.build(new StringReader(receivedMessage));
			Element root = doc.getRootElement();
			if (!root.getName().equals("MESSAGE")) {
				return 2;
			}
			// getChild returns only the first BLOCK; any later BLOCK elements are ignored.
			Element block = root.getChild("BLOCK");
			if (block == null) {
				return 2;
			}
			Collection c = block.getChildren("M");
			if (c.size() != 2) {
				return 2;
			}
		} catch (JDOMException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "XML解析错误：" + e.getMessage());
			return 2;
		} catch (IOException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "IO错误：" + e.getMessage());
			return 2;
		} catch (Exception e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "程序异常：" + e.getMessage());
			return 2;
		}
		return 0;

	}

	/**
	 * 检查KMC返回的信息是否正确
	 * 
	 * @param receivedMessage
	 * @return 0 正确, 2 错误
	 */
	public static int checkReturnBlockKmc(String receivedMessage) {
		// Same checks as checkReturnBlock but requires exactly one M, the shape getReturnBlockKmc
		// reads.
		try {
			SAXBuilder sb = createBuilder();
			Document doc = sb.build(new StringReader(receivedMessage));
			Element root = doc.getRootElement();
			if (!root.getName().equals("MESSAGE")) {
				return 2;
			}
			Element block = root.getChild("BLOCK");
			if (block == null) {
				return 2;
			}
			Collection c = block.getChildren("M");
			if (c.size() != 1) {
				return 2;
			}
		} catch (JDOMException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "XML解析错误：" + e.getMessage());
			return 2;
		} catch (IOException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "IO错误：" + e.getMessage());
			return 2;
		} catch (Exception e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "程序异常：" + e.getMessage());
			return 2;
		}
		return 0;

	}

	/**
	 * 检查探针返回的信息是否正确
	 * 
	 * @param receivedMessage
	 * @return 0 正确, 2 错误
	 */
	public static int checkReturnBlockAgent(String receivedMessage) {
		// Requires exactly four M children, the layout whose third and fourth fields
		// getReturnBlockAgent joins.
		try {
			SAXBuilder sb = createBuilder();
			Document doc = sb.build(new StringReader(receivedMessage));
			Element root = doc.getRootElement();
			if (!root.getName().equals("MESSAGE")) {
				return 2;
			}
			Element block = root.getChild("BLOCK");
			if (block == null) {
				return 2;
			}
			Collection c = block.getChildren("M");
			if (c.size() != 4) {
				return 2;
			}
		} catch (JDOMException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "XML解析错误：" + e.getMessage());
			return 2;
		} catch (IOException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "IO错误：" + e.getMessage());
			return 2;
		} catch (Exception e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "程序异常：" + e.getMessage());
			return 2;
		}
		return 0;

	}

	/**
	 * 检查传送服务返回的信息是否正确
	 * 
	 * @param receivedMessage
	 * @return 0 正确, 2 错误
	 */
	public static int checkReturnBlockAgentManger(String receivedMessage) {
		// Requires exactly three M children, the layout whose second and third fields
		// getReturnBlockAgentManger joins.
		try {
			SAXBuilder sb = createBuilder();
			Document doc = sb.build(new StringReader(receivedMessage));
			Element root = doc.getRootElement();
			if (!root.getName().equals("MESSAGE")) {
				return 2;
			}
			Element block = root.getChild("BLOCK");
			if (block == null) {
				return 2;
			}
			Collection c = block.getChildren("M");
			if (c.size() != 3) {
				return 2;
			}
		} catch (JDOMException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "XML解析错误：" + e.getMessage());
			return 2;
		} catch (IOException e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "IO错误：" + e.getMessage());
			return 2;
		} catch (Exception e) {
			logger.error("{}: {}", MessageBlock.class.getName(), "程序异常：" + e.getMessage());
			return 2;
		}
		return 0;

	}

	/**
	 * Returns the M children of the first BLOCK in order using getText, which keeps only text
	 * directly inside each M: for <M>a<X>b</X></M> it gives "a" where getValue would give "ab".
	 * Other child elements are skipped, and a missing BLOCK throws NullPointerException.
	 */
	public static String[] getAllContents(String XMLString) throws JDOMException, IOException {
		SAXBuilder sb = createBuilder();
		Document doc = sb.build(new StringReader(XMLString));
		Element root = doc.getRootElement();
		Element block = root.getChild("BLOCK");
		List<Element> elements = block.getChildren("M");

		String[] content = new String[elements.size()];
		int i = 0;
		for (Element m : elements) {
			content[i] = m.getText();
			i++;
		}

		return content;
	}

	/**
	 * Plain string search, not an XML parse: it takes the text between the first <name> and the
	 * first </name>, trimmed. For "<A> x </A>" and "A", startIndex is 0, endIndex 6, and
	 * substring(3, 6) is " x ", trimmed to "x". A tag with attributes or spaces inside the
	 * brackets is not found, giving "".
	 */
	public static String getContent(String XMLString, String elementName) {
		String content = "";
		int startIndex = XMLString.indexOf("<" + elementName + ">");
		int endIndex = XMLString.indexOf("</" + elementName + ">");
		if (startIndex == -1 || endIndex == -1) {
			return content;
		}
		// The offset adds 2 for the < and > around the name. If the closing tag comes before the
		// opening one, substring throws StringIndexOutOfBoundsException.
		content = XMLString.substring(startIndex + elementName.length() + 2, endIndex).trim();
		return content;
	}

	/**
	 * 将邮件的应答信息转换用XML FORMAT
	 */
	public static String getRespEmailXML(String time, String[] receiver, String subject, String content, String[] fileNames) throws IOException {

		// Root
		Element responses = new Element("Responses");
		// Builds Responses with one Response holding ResponseTime, Type Mail, Receivers, Subject,
		// Content and, only when fileNames has entries, Attachments, in that order. A null
		// receiver array throws NullPointerException; an empty one leaves an empty Receivers
		// element.
		Document messageDocument = new Document(responses);

		// Response
		Element response = new Element("Response");
		responses.addContent(response);

		// ResponseTime
		String responseTimeStr = time;
		// A null or empty time is replaced by the current local time as yyyy-MM-dd HH:mm:ss; any
		// other time string is written as given, unchecked.
		if (time == null || time.equals("")) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar c = Calendar.getInstance();
			responseTimeStr = df.format(c.getTime());

		}
		Element responseTime = new Element("ResponseTime");
		responseTime.addContent(responseTimeStr);
		response.addContent(responseTime);

		// Type
		Element type = new Element("Type");
		type.addContent("Mail");
		response.addContent(type);

		// Receivers - Receiver
		Element receiverElements = new Element("Receivers");
		response.addContent(receiverElements);
		for (int i = 0; i < receiver.length; i++) {
			Element receiverElement = new Element("Receiver");
			receiverElement.addContent(receiver[i]);
			receiverElements.addContent(receiverElement);
		}

		// Subject
		Element subjectElement = new Element("Subject");
		subjectElement.addContent(subject);
		response.addContent(subjectElement);

		// Content
		Element contentElement = new Element("Content");
		// Content goes into a CDATA section so markup characters in it pass through unescaped;
		// JDOM rejects text containing ]]> with IllegalDataException, and attachment names are
		// wrapped the same way.
		CDATA cdContent = new CDATA(content);
		contentElement.addContent(cdContent);
		response.addContent(contentElement);

		// Attachments - Attachment
		if (fileNames != null && fileNames.length > 0) {
			Element attachments = new Element("Attachments");
			response.addContent(attachments);
			for (int i = 0; i < fileNames.length; i++) {
				Element attachment = new Element("Attachment");
				cdContent = new CDATA(fileNames[i]);
				attachment.addContent(cdContent);
				attachments.addContent(attachment);
			}
		}

		// 格式化XML
		Format format = Format.getPrettyFormat();
		format.setEncoding("gb2312");
		XMLOutputter outputter = new XMLOutputter(format);
		final StringWriter sw = new StringWriter();
		outputter.output(messageDocument, sw);

		return sw.toString();
	}

	/**
	 * 将短信的应答信息转换用XML FORMAT
	 */
	public static String getRespSMSXML(String time, String[] receiver, String subject, String content, String[] fileNames) throws IOException {

		// Root
		Element responses = new Element("Responses");
		// Same layout and time fallback as the mail form but with Type SMS; subject and fileNames
		// are written the same way, including Attachments when any are given.
		Document messageDocument = new Document(responses);

		// Response
		Element response = new Element("Response");
		responses.addContent(response);

		// ResponseTime
		String responseTimeStr = time;
		if (time == null || time.equals("")) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar c = Calendar.getInstance();
			responseTimeStr = df.format(c.getTime());

		}
		Element responseTime = new Element("ResponseTime");
		responseTime.addContent(responseTimeStr);
		response.addContent(responseTime);

		// Type
		Element type = new Element("Type");
		type.addContent("SMS");
		response.addContent(type);

		// Receivers - Receiver
		Element receiverElements = new Element("Receivers");
		response.addContent(receiverElements);
		for (int i = 0; i < receiver.length; i++) {
			Element receiverElement = new Element("Receiver");
			receiverElement.addContent(receiver[i]);
			receiverElements.addContent(receiverElement);
		}

		// Subject
		Element subjectElement = new Element("Subject");
		subjectElement.addContent(subject);
		response.addContent(subjectElement);

		// Content
		Element contentElement = new Element("Content");
		CDATA cdContent = new CDATA(content);
		contentElement.addContent(cdContent);
		response.addContent(contentElement);

		// Attachments - Attachment
		if (fileNames != null && fileNames.length > 0) {
			Element attachments = new Element("Attachments");
			response.addContent(attachments);
			for (int i = 0; i < fileNames.length; i++) {
				Element attachment = new Element("Attachment");
				cdContent = new CDATA(fileNames[i]);
				attachment.addContent(cdContent);
				attachments.addContent(attachment);
			}
		}

		// 格式化XML
		Format format = Format.getPrettyFormat();
		format.setEncoding("gb2312");
		XMLOutputter outputter = new XMLOutputter(format);
		final StringWriter sw = new StringWriter();
		outputter.output(messageDocument, sw);

		return sw.toString();
	}

	/**
	 * 将Traps的应答信息转换用XML FORMAT
	 */
	public static String getRespTrapsXML(String time, String serverIP, String port, String content) throws IOException {

		// Root
		Element responses = new Element("Responses");
		// Builds a Response with ResponseTime, Type SNMPTraps, ServerIP, Port and Content,
		// followed by five empty Reserve elements, which the pretty format writes as empty tags.
		Document messageDocument = new Document(responses);

		// Response
		Element response = new Element("Response");
		responses.addContent(response);

		// ResponseTime
		String responseTimeStr = time;
		if (time == null || time.equals("")) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar c = Calendar.getInstance();
			responseTimeStr = df.format(c.getTime());

		}
		Element responseTime = new Element("ResponseTime");
		responseTime.addContent(responseTimeStr);
		response.addContent(responseTime);

		// Type
		Element type = new Element("Type");
		type.addContent("SNMPTraps");
		response.addContent(type);

		// ServerIP
		Element serverIPElements = new Element("ServerIP");
		serverIPElements.addContent(serverIP);
		response.addContent(serverIPElements);

		// Port
		Element subjectElement = new Element("Port");
		subjectElement.addContent(port);
		response.addContent(subjectElement);

		// Content
		Element contentElement = new Element("Content");
		CDATA cdContent = new CDATA(content);
		contentElement.addContent(cdContent);
		response.addContent(contentElement);

		// Reserve1
		Element reserve1 = new Element("Reserve1");
		response.addContent(reserve1);
		// Reserve2
		Element reserve2 = new Element("Reserve2");
		response.addContent(reserve2);
		// Reserve3
		Element reserve3 = new Element("Reserve3");
		response.addContent(reserve3);
		// Reserve4
		Element reserve4 = new Element("Reserve4");
		response.addContent(reserve4);
		// Reserve5
		Element reserve5 = new Element("Reserve5");
		response.addContent(reserve5);

		// 格式化XML
		Format format = Format.getPrettyFormat();
		format.setEncoding("gb2312");
		XMLOutputter outputter = new XMLOutputter(format);
		final StringWriter sw = new StringWriter();
		outputter.output(messageDocument, sw);

		return sw.toString();
	}

	/**
	 * 将邮件的应答信息（含抄送人）转换用XML FORMAT
	 */
	public static String getRespEmailXML(String time, String[] receiver, String[] ccReceiver, String subject, String content, String[] fileNames) throws IOException {

		// Root
		Element responses = new Element("Responses");
		// Mail form with an added CCReceivers list placed right after Receivers; ccReceiver must
		// be non-null, and an empty array writes an empty CCReceivers element.
		Document messageDocument = new Document(responses);

		// Response
		Element response = new Element("Response");
		responses.addContent(response);

		// ResponseTime
		String responseTimeStr = time;
		if (time == null || time.equals("")) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar c = Calendar.getInstance();
			responseTimeStr = df.format(c.getTime());

		}
		Element responseTime = new Element("ResponseTime");
		responseTime.addContent(responseTimeStr);
		response.addContent(responseTime);

		// Type
		Element type = new Element("Type");
		type.addContent("Mail");
		response.addContent(type);

		// Receivers - Receiver
		Element receiverElements = new Element("Receivers");
		response.addContent(receiverElements);
		for (int i = 0; i < receiver.length; i++) {
			Element receiverElement = new Element("Receiver");
			receiverElement.addContent(receiver[i]);
			receiverElements.addContent(receiverElement);
		}

		// CCReceivers - CCReceiver
		Element ccReceiverElements = new Element("CCReceivers");
		response.addContent(ccReceiverElements);
		for (int i = 0; i < ccReceiver.length; i++) {
			Element ccReceiverElement = new Element("CCReceiver");
			ccReceiverElement.addContent(ccReceiver[i]);
			ccReceiverElements.addContent(ccReceiverElement);
		}

		// Subject
		Element subjectElement = new Element("Subject");
		subjectElement.addContent(subject);
		response.addContent(subjectElement);

		// Content
		Element contentElement = new Element("Content");
		CDATA cdContent = new CDATA(content);
		contentElement.addContent(cdContent);
		response.addContent(contentElement);

		// Attachments - Attachment
		if (fileNames != null && fileNames.length > 0) {
			Element attachments = new Element("Attachments");
			response.addContent(attachments);
			for (int i = 0; i < fileNames.length; i++) {
				Element attachment = new Element("Attachment");
				cdContent = new CDATA(fileNames[i]);
				attachment.addContent(cdContent);
				attachments.addContent(attachment);
			}
		}

		// 格式化XML
		Format format = Format.getPrettyFormat();
		format.setEncoding("gb2312");
		XMLOutputter outputter = new XMLOutputter(format);
		final StringWriter sw = new StringWriter();
		outputter.output(messageDocument, sw);

		return sw.toString();
	}

	/**
	 * 检查返回的信息是否正确
	 * 
	 * @param receivedMessage
	 * @return 0 正确, 2 错误
	 */
	public int checkReturnBlock(String receivedMessage, int mCount) {
		// Instance form of the checks above with the M count as a parameter; mCount 2 matches the
		// static checkReturnBlock. Failures return 2 without being logged.
		try {
			SAXBuilder sb = createBuilder();
			Document doc = sb.build(new StringReader(receivedMessage));
			Element root = doc.getRootElement();
			if (!root.getName().equals("MESSAGE")) {
				return 2;
			}
			Element block = root.getChild("BLOCK");
			if (block == null) {
				return 2;
			}
			Collection c = block.getChildren("M");
			if (c.size() != mCount) {
				return 2;
			}
		} catch (JDOMException e) {
			return 2;
		} catch (IOException e) {
			return 2;
		} catch (Exception e) {
			return 2;
		}
		return 0;

	}
}
