/*
 * Parses the file with a default DocumentBuilder and wraps the root element, named by its tag, as
 * the top Configuration node. A parser that cannot be configured surfaces as a SAXException, so
 * callers handle only IOException and SAXException.
 */
package com.torrovel.util.configuration;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a configuration file: an XML document whose root element holds the sections.
 */
public class DefaultConfigurationBuilder {

	public Configuration buildFromFile(String path) throws IOException, SAXException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Element root = builder.parse(new File(path)).getDocumentElement();
			return new Configuration(root.getNodeName(), root);
		} catch (ParserConfigurationException pce) {
			throw new SAXException(pce);
		}
	}
}
