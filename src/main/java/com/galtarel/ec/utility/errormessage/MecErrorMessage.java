package com.galtarel.ec.utility.errormessage;

import com.galtarel.ec.shared.Manifest;

/**
 * An error report about one document: its manifest and the information collected for the user.
 * Subclasses deliver it.
 */
public abstract class MecErrorMessage {

	private Manifest manifest;
	private StringBuffer userInfo = new StringBuffer();

	public void setManifest(Manifest manifest) {
		this.manifest = manifest;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public void addSentenceToUserInfo(String sentence) {
		userInfo.append(sentence);
	}

	public String getUserInfo() {
		return userInfo.toString();
	}

	/**
	 * Delivers the report with the given subject and text.
	 */
	public abstract void send(String subject, String text) throws Exception;
}
