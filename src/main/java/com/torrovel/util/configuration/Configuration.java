package com.torrovel.util.configuration;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One element of the configuration file: its text is the value, its attributes and child elements
 * are the settings below it. An absent element is an empty node, so the forms with a default
 * answer the default.
 */
public class Configuration {

	private String name;
	private Element element;

	public Configuration(String name, Element element) {
		this.name = name;
		this.element = element;
	}

	public String getName() {
		return name;
	}

	/**
	 * The first child of that name, or an empty node.
	 */
	public Configuration getChild(String child) {
		Configuration[] children = getChildren(child);
		if (children.length == 0)
			return new Configuration(child, null);
		return children[0];
	}

	public Configuration[] getChildren() {
		return getChildren(null);
	}

	/**
	 * The children of that name in file order, every child when the name is null.
	 */
	public Configuration[] getChildren(String child) {
		ArrayList list = new ArrayList();
		if (element != null) {
			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only element nodes count. Text, whitespace and comment nodes between them are
				// skipped.
				if (node.getNodeType() == Node.ELEMENT_NODE && (child == null || child.equals(node.getNodeName())))
					list.add(new Configuration(node.getNodeName(), (Element) node));
			}
		}
		// An absent element gives a zero-length array.
		return (Configuration[]) list.toArray(new Configuration[list.size()]);
	}

	public String getValue() throws ConfigurationException {
		String value = getValue(null);
		// An absent element and a blank one both count as having no value.
		if (value == null)
			throw new ConfigurationException("no value in <" + name + ">");
		return value;
	}

	/**
	 * The element's text without surrounding blanks, or the default when there is none.
	 */
	public String getValue(String defaultValue) {
		if (element == null)
			return defaultValue;
		// getTextContent joins the text of all descendants, so an element with children yields
		// their text as well.
		String value = element.getTextContent().trim();
		if (value.length() == 0)
			return defaultValue;
		return value;
	}

	public int getValueAsInteger() throws ConfigurationException {
		String value = getValue();
		try {
			// Values out of int range fail like non-numbers, for example 2147483648.
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			throw new ConfigurationException("<" + name + "> is no integer: " + value, nfe);
		}
	}

	public int getValueAsInteger(int defaultValue) {
		try {
			return getValueAsInteger();
		} catch (ConfigurationException ce) {
			// Missing, blank and unparsable values all yield the default.
			return defaultValue;
		}
	}

	public boolean getValueAsBoolean() throws ConfigurationException {
		return toBoolean(getValue());
	}

	public boolean getValueAsBoolean(boolean defaultValue) {
		try {
			return getValueAsBoolean();
		} catch (ConfigurationException ce) {
			return defaultValue;
		}
	}

	public String getAttribute(String attribute, String defaultValue) {
		if (element == null || !element.hasAttribute(attribute))
			return defaultValue;
		return element.getAttribute(attribute);
	}

	public boolean getAttributeAsBoolean(String attribute, boolean defaultValue) {
		try {
			// The default passes through toBoolean as text. A present attribute that is neither
			// true nor false also yields the default.
			return toBoolean(getAttribute(attribute, String.valueOf(defaultValue)));
		} catch (ConfigurationException ce) {
			return defaultValue;
		}
	}

	public int getAttributeAsInteger(String attribute, int defaultValue) {
		try {
			// The value is trimmed first, so " 25 " reads as 25. Anything unparsable yields the
			// default.
			return Integer.parseInt(getAttribute(attribute, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	public long getAttributeAsLong(String attribute, long defaultValue) {
		try {
			return Long.parseLong(getAttribute(attribute, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	private boolean toBoolean(String value) throws ConfigurationException {
		// Case is ignored, so TRUE and False are accepted. Anything else, such as yes or 1, is an
		// error.
		value = value.trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		throw new ConfigurationException("<" + name + "> is no boolean: " + value);
	}
}
