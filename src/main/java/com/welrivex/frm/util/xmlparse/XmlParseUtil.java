package com.welrivex.frm.util.xmlparse;

import com.welrivex.frm.util.Log4jUtil;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * <P>
 * Description: helpers for reading nodes and attributes from an xml string.
 * </P>
 */
public final class XmlParseUtil
{
	private final static Log4jUtil logger = Log4jUtil.getLogger(XmlParseUtil.class);

	private XmlParseUtil()
	{
	}

	/**
	 * Whitespace-only strings count as empty too.
	 */
	public static boolean isEmpty(String str)
	{
		return (str == null || str.trim().length() == 0);
	}

	/**
	 * 根据节点名数组获得当前节点
	 * 
	 * @param xml
	 *            xml字符串
	 * @param nodes
	 *            xml的节点名
	 * @return 相应的element
	 */
	public static Element getNode(String xml, String[] nodes)
	{
		if (isEmpty(xml))
		{
			logger.error("The param[xml] is empty!");
			return null;
		}
		if (nodes == null || nodes.length == 0)
		{
			logger.error("The param[nodes] is null");
			return null;
		}
		SAXBuilder sb = new SAXBuilder();
		// do not resolve external entities or DTDs
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// These features stop the parser from fetching external entities or DTDs while the string
		// is parsed.
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references stay unexpanded in the tree, so node text may differ from the raw
		// string.
		sb.setExpandEntities(false);
		try
		{
			Document document = sb.build(new StringReader(xml));
			Element curElement = document.getRootElement();
			Element nextElement = null;
			if (!curElement.getName().equals(nodes[0]))
			{
				logger.error("root Element's name is not the same as nodes[0]! element is: " + curElement.getName()
						+ ", nodes[0] is: " + nodes[0]);
				return null;
			}
			for (int index = 1; index < nodes.length; ++index)
			{
				nextElement = curElement.getChild(nodes[index]);
				if (nextElement == null)
				{
					logger.error("no such element[" + nodes[index] + "] was found!");
					return null;
				}
				curElement = nextElement;
			}
			return curElement;
		}
		catch (JDOMException e)
		{
			logger.error("getNode has error!" + e.toString());
		}
		catch (IOException e)
		{
			logger.error("getNode has error!" + e.toString());
		}
		return null;
	}

	/**
	 * 获取节点的文本内容
	 * 
	 * @param xml
	 *            xml字符串
	 * @param nodes
	 *            xml的节点名
	 * @return 相应的节点的text
	 */
	public static String getNodeValue(String xml, String[] nodes)
	{
		Element element = getNode(xml, nodes);
		if (element != null)
		{
			// The text is returned untrimmed, as stored.
			return element.getText();
		}
		return null;
	}

	/**
	 * 根据节点名数组获得当前节点的某个属性
	 * 
	 * @param xml
	 *            xml字符串
	 * @param nodes
	 *            xml的节点名
	 * @param attrName
	 *            节点的属性名
	 * @return 响应节点的属性值
	 */
	public static String getAttribute(String xml, String[] nodes, String attrName)
	{
		if (isEmpty(attrName))
		{
			logger.error("The param[attributename] is empty!");
			return null;
		}
		Element element = getNode(xml, nodes);
		if (element != null)
		{
			// Null when the element lacks the attribute.
			return element.getAttributeValue(attrName);
		}
		return null;
	}

}
