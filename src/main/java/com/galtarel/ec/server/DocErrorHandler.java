package com.galtarel.ec.server;

import java.util.Map;

import org.apache.log4j.Category;

import com.galtarel.ec.shared.Manifest;
import com.galtarel.ec.utility.errormessage.MecErrorMessage;

/**
 * Sends error reports about documents.
 */
public class DocErrorHandler {

	private static Category cat = Category.getInstance(DocErrorHandler.class.getName());

	/**
	 * Sends the report: the subject names the document's UUID, the body holds the user info and
	 * the manifest's items. A failure to send is logged.
	 */
	public static void sendReport(MecErrorMessage msg) {
		Manifest manifest = msg.getManifest();
		StringBuilder text = new StringBuilder(msg.getUserInfo()).append("\n\nManifest:\n");
		for (Map.Entry<String, String> item : manifest.getItems().entrySet()) {
			text.append(item.getKey()).append(" = ").append(item.getValue()).append("\n");
		}
		try {
			msg.send("Error report for document " + manifest.getUUID(), text.toString());
		} catch (Exception e) {
			cat.error(manifest.getUUID() + "[:] Error report could not be sent.", e);
		}
	}
}
