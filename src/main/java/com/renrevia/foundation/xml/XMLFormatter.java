package com.renrevia.foundation.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.renrevia.foundation.exceptions.CVXMLException;

/**
 * Formats an XML text with an XSL stylesheet (JDK XSLT).
 */
public class XMLFormatter {

	private StringWriter output;

	/** Transforms the XML with the stylesheet right away. */
	public XMLFormatter(String xml, String xsl) throws CVXMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)));
			output = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(output));
		}
		catch (TransformerException e) {
			throw new CVXMLException(e);
		}
	}

	/** The result of the transformation. */
	public String getOutput() {
		if (output == null) {
			throw new IllegalStateException("The formatter is closed");
		}
		return output.toString();
	}

	/** Releases the result. */
	public void close() {
		output = null;
	}
}
