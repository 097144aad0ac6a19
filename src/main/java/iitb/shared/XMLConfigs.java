package iitb.shared;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLConfigs {
	/** Parses an XML file and returns its root element. */
	public static Element load(Reader in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
	}
	/** The attribute as an int, 0 when absent. */
	public static int getElementAttributeInt(Element e, String name) {
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : 0;
	}
	public static boolean getElementAttributeBoolean(Element e, String name, boolean defaultVal) {
		return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name).trim()) : defaultVal;
	}
}
