package com.galtarel.ec.mapper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.xml.sax.SAXException;

import com.galtarel.ec.utility.MecException;

/**
 * Engine where the mapping reads the input as an AXIOM tree and builds the output as one.
 */
public class XMLMapperAxiom extends BasicXMLMapper {

	private OMElement inputRoot;
	private OMElement outputRoot;

	public OMElement getInput() {
		return inputRoot;
	}

	/**
	 * Creates the output's root element, with xsi:schemaLocation when the mapping asks for it.
	 */
	public OMElement createRootElement(String name) {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		outputRoot = factory.createOMElement(name, null);
		if (mapping.addSchemaLocation) {
			OMNamespace xsi = outputRoot.declareNamespace(XSI, "xsi");
			outputRoot.addAttribute("schemaLocation", mapping.schemaLocation, xsi);
		}
		return outputRoot;
	}

	public void buildDoc(Mapping mapping, PrintWriter outs) throws IOException, SAXException, MecException {
		outputRoot = null;
		inputRoot = (input == null ? null : OMXMLBuilderFactory.createOMBuilder(input).getDocumentElement());
		super.buildDoc(mapping, outs);
		if (outputRoot != null) {
			try {
				outputRoot.serialize(outs);
			} catch (XMLStreamException e) {
				throw new MecException("AXIOM serialization failed: " + e.getMessage(), e);
			}
		}
	}
}
