package iitb.shared;

import org.w3c.dom.Element;

public class Utils {
	/**
	 * Builds the object that the element named tag describes (config itself, or its first
	 * descendant of that name): the class named by its "class" attribute, through that class's
	 * (Element) constructor, given the element.
	 */
	public static Object makeClass(Element config, String tag) throws Exception {
		Element e = tag.equals(config.getTagName()) ? config : (Element) config.getElementsByTagName(tag).item(0);
		return Class.forName(e.getAttribute("class")).getConstructor(Element.class).newInstance(e);
	}
}
