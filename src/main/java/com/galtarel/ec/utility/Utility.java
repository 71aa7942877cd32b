package com.galtarel.ec.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.galtarel.ec.shared.Manifest;
import com.galtarel.ec.shared.ManifestConstants;

public class Utility {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

	/**
	 * Replaces each ${NAME}, where NAME is a ManifestConstants field name, by the manifest item
	 * under that constant's value. A placeholder with no such constant or item stays as written.
	 * Example: with cmn:partner=ACME, "Order for ${CMN_PARTNER}" becomes "Order for ACME".
	 */
	public static String getFormattedMessage(String message, Manifest manifest) {
		if (message == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(message);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String constant = ManifestConstants.getConstant(m.group(1));
			String value = (constant != null ? manifest.getItem(constant) : null);
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}
}
