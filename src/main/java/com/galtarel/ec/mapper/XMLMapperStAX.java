package com.galtarel.ec.mapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

import com.galtarel.ec.utility.MecException;

/**
 * Engine where the mapping reads the input through a StAX reader and writes the output
 * through a StAX writer.
 */
public class XMLMapperStAX extends BasicXMLMapper {

	private XMLStreamReader reader;
	private XMLStreamWriter writer;

	public XMLStreamReader getReader() {
		return reader;
	}

	public XMLStreamWriter getWriter() {
		return writer;
	}

	/**
	 * Writes the root element, with xsi:schemaLocation when the mapping asks for it.
	 */
	public void createRootElement(String name) throws XMLStreamException {
		writer.writeStartElement(name);
		if (mapping.addSchemaLocation) {
			writer.writeNamespace("xsi", XSI);
			writer.writeAttribute("xsi", XSI, "schemaLocation", mapping.schemaLocation);
		}
	}

	/**
	 * The document is written to outs only once the mapping has finished.
	 */
	public void buildDoc(Mapping mapping, PrintWriter outs) throws IOException, SAXException, MecException {
		StringWriter doc = new StringWriter();
		try {
			reader = (input == null ? null : XMLInputFactory.newInstance().createXMLStreamReader(input));
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(doc);
			writer.writeStartDocument();
			super.buildDoc(mapping, outs);
			writer.writeEndDocument();
			writer.close();
			if (reader != null) {
				reader.close();
			}
		} catch (XMLStreamException e) {
			throw new MecException("StAX mapping failed: " + e.getMessage(), e);
		}
		outs.write(doc.toString());
	}
}
