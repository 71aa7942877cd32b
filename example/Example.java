/*
 * Runs one order confirmation mapping from the command line. main fills a manifest and an
 * agreement, builds the API and database properties, and hands them with the input file to an
 * OrderMapping. Inside mapMain, the mapping reads the order id with the engine chosen by the
 * second argument and bumps a per-partner counter. It then sets the outbound MBM status and writes
 * a confirmation root with four attributes. The API port comes from the third argument when given.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.galtarel.ec.mapper.Mapping;
import com.galtarel.ec.mapper.XMLMapperAxiom;
import com.galtarel.ec.mapper.XMLMapperStAX;
import com.galtarel.ec.server.NewManifest;
import com.galtarel.ec.shared.ManifestConstants;
import com.galtarel.ec.shared.dbitems.AgreementItem;
import com.galtarel.ec.shared.dbitems.TargetGroupItem;
import com.galtarel.ec.shared.dbitems.TargetItem;

/**
 * Runs a small order confirmation mapping the way the server does.
 * Arguments: input XML file, stax or axiom, port of the MI API server (default 6800).
 */
public class Example {

	/**
	 * Reads the order id and writes the confirmation. It works with either engine by checking the
	 * concrete type of mapper in each step.
	 */
	static class OrderMapping extends Mapping {

		public void mapMain() {
			try {
				String order;
				// The StAX reader is consumed forward, so the id must be read before anything else
				// in the input is needed. If there is no id element, the reader runs out and
				// throws, and the catch below wraps that.
				if (mapper instanceof XMLMapperStAX) {
					XMLStreamReader in = ((XMLMapperStAX) mapper).getReader();
					while (!(in.isStartElement() && in.getLocalName().equals("id"))) {
						in.next();
					}
					order = in.getElementText();
				} else {
					// getFirstChildWithName only looks at direct children of the root. A missing
					// id therefore gives a NullPointerException, which also ends up wrapped.
					order = ((XMLMapperAxiom) mapper).getInput().getFirstChildWithName(new QName("id")).getText();
				}
				String partner = getManifestInfo(ManifestConstants.CMN_PARTNER);
				String count = get("confirmed:" + partner);
				// Counts confirmations per partner under the key confirmed:<partner>: no stored
				// value gives "1", a stored "4" gives "5". A non-numeric stored value fails in
				// parseInt.
				count = String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1);
				put("confirmed:" + partner, count);
				// ${CMN_PARTNER} stays in the text as a placeholder for the manifest's partner
				// item, not the literal partner string.
				setOutboundMBMStatus(30, "Order " + order + " confirmed for ${CMN_PARTNER}", false);

				// StAX only accepts attributes right after the start element, so they are written
				// directly after createRootElement. The element is never closed here; ending the
				// document closes it.
				if (mapper instanceof XMLMapperStAX) {
					((XMLMapperStAX) mapper).createRootElement("confirmation");
					XMLStreamWriter out = ((XMLMapperStAX) mapper).getWriter();
					out.writeAttribute("order", order);
					out.writeAttribute("partner", partner);
					out.writeAttribute("warehouse", getManifestInfo("warehouse"));
					out.writeAttribute("confirmed", count);
				} else {
					OMElement out = ((XMLMapperAxiom) mapper).createRootElement("confirmation");
					out.addAttribute("order", order, null);
					out.addAttribute("partner", partner, null);
					out.addAttribute("warehouse", getManifestInfo("warehouse"), null);
					out.addAttribute("confirmed", count, null);
				}
			} catch (Exception e) {
				// Every failure, checked or not, leaves mapMain as a RuntimeException with the
				// original as cause.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Needs at least two arguments; args[1] is read unconditionally.
	 */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		NewManifest manifest = new NewManifest();
		manifest.putItem(ManifestConstants.CMN_UUID, java.util.UUID.randomUUID().toString());
		manifest.putItem(ManifestConstants.CMN_PARTNER, "ACME");
		manifest.putItem(ManifestConstants.MVX_MBM_IDENTIFIER, "MBM-0001");
		// The agreement carries one target, warehouse=North.
		manifest.setAgreement(new AgreementItem(new TargetGroupItem(List.of(new TargetItem("warehouse", "North")))));

		Properties apiRef = new Properties();
		apiRef.setProperty("Host", "localhost");
		apiRef.setProperty("Port", args.length > 2 ? args[2] : "6800");
		apiRef.setProperty("User", "MAPUSER");
		Properties dbRef = new Properties();
		dbRef.setProperty("Driver", "org.h2.Driver");
		dbRef.setProperty("URL", "jdbc:h2:mem:example");
		// 2 is JDBC's TRANSACTION_READ_COMMITTED.
		dbRef.setProperty("Transaction Isolation", "2");

		OrderMapping mapping = new OrderMapping();
		// Any second argument other than axiom, in any case, passes true.
		mapping.initialize(manifest, !args[1].equalsIgnoreCase("axiom"));
		PrintWriter out = new PrintWriter(System.out);
		try (InputStream in = new FileInputStream(args[0])) {
			mapping.runMappping(in, out, apiRef, new Properties(), dbRef, 0);
		}
		System.out.println();
	}
}
