package com.galtarel.ec.mapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.SAXException;

import com.galtarel.ec.server.NewManifest;
import com.galtarel.ec.utility.MecException;

/**
 * Base of the engines that run a mapping. Keeps the manifest, the input and the API properties,
 * and a pool of APICallers given back by the mapping.
 */
public abstract class BasicXMLMapper {

	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	protected NewManifest manifest;
	protected InputStream input;
	protected Properties apiRef;
	protected Mapping mapping;
	private Vector<APICaller> pool = new Vector<APICaller>();

	public void initialize(NewManifest manifest, InputStream ins, Properties apiRef, Properties mappingProps, Properties dbRef, int currentMapping) throws IOException, SAXException, MecException {
		this.manifest = manifest;
		this.input = ins;
		this.apiRef = apiRef;
		pool.clear();
	}

	/**
	 * Runs the mapping. Engines with an output write it to outs, without flushing it.
	 */
	public void buildDoc(Mapping mapping, PrintWriter outs) throws IOException, SAXException, MecException {
		this.mapping = mapping;
		mapping.mapMain();
	}

	/**
	 * Hands out a pooled caller for the program, else a new one from the API properties.
	 */
	public synchronized APICaller getAPICaller(String program) {
		for (Iterator<APICaller> i = pool.iterator(); i.hasNext();) {
			APICaller caller = i.next();
			if (caller.getProgram().equals(program)) {
				i.remove();
				return caller;
			}
		}
		return new APICaller(apiRef.getProperty("Host"), Integer.parseInt(apiRef.getProperty("Port")), apiRef.getProperty("User"), program);
	}

	public synchronized void releaseAPICaller(APICaller caller) {
		pool.add(caller);
	}
}
