/*
 * Feeds the same small order through the StAX and AXIOM engines and compares the serialized
 * output. Each mapping reads the id, creates a confirmation root and adds an order child holding
 * the id. The tests also check the optional xsi:schemaLocation, which both engines add only when
 * the mapping's addSchemaLocation is set.
 */
package com.galtarel.ec.mapper;

import static com.galtarel.ec.mapper.TestSupport.*;
import static org.junit.Assert.*;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.junit.Test;

public class EngineTest {

	private static final String ORDER = "<order><id>7</id></order>";

	@Test
	public void staxMappingWritesDocumentBuiltFromInput() throws Exception {
		TestMapping mapping = new TestMapping(m -> {
			XMLMapperStAX engine = (XMLMapperStAX) m.mapper;
			XMLStreamReader in = engine.getReader();
			// Skips events until the id start tag, because the reader starts at the document
			// start.
			while (!(in.isStartElement() && in.getLocalName().equals("id"))) {
				in.next();
			}
			String id = in.getElementText();
			engine.createRootElement("confirmation");
			engine.getWriter().writeStartElement("order");
			engine.getWriter().writeCharacters(id);
		});
		// Must be set before run, because createRootElement reads it while the mapping executes.
		mapping.addSchemaLocation = true;
		mapping.schemaLocation = "urn:confirmation confirmation.xsd";
		String out = run(mapping, manifest(), true, ORDER, null);
		// writeStartDocument puts an XML declaration first. The open elements are closed by ending
		// the document, giving the expected </order></confirmation> tail.
		assertTrue(out, out.startsWith("<?xml"));
		assertTrue(out, out.endsWith("<confirmation xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"urn:confirmation confirmation.xsd\"><order>7</order></confirmation>"));
	}

	@Test
	public void axiomMappingSerializesRootBuiltFromInput() throws Exception {
		TestMapping mapping = new TestMapping(m -> {
			XMLMapperAxiom engine = (XMLMapperAxiom) m.mapper;
			String id = engine.getInput().getFirstChildWithName(new QName("id")).getText();
			OMElement root = engine.createRootElement("confirmation");
			root.getOMFactory().createOMElement("order", null, root).setText(id);
		});
		// AXIOM serializes only the root element, so no declaration is expected.
		assertEquals("<confirmation><order>7</order></confirmation>", run(mapping, manifest(), false, ORDER, null));
		// The same mapping object is rerun; buildDoc resets the output root and reparses fresh
		// input each time.
		mapping.addSchemaLocation = true;
		mapping.schemaLocation = "confirmation.xsd";
		assertEquals("<confirmation xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"confirmation.xsd\">"
				+ "<order>7</order></confirmation>", run(mapping, manifest(), false, ORDER, null));
	}
}
