package com.galtarel.ec.server;

import com.galtarel.ec.shared.Manifest;
import com.galtarel.ec.shared.dbitems.AgreementItem;

/**
 * Manifest of a document together with the agreement it is processed under.
 */
public class NewManifest extends Manifest {

	private AgreementItem agreement;

	public AgreementItem getAgreement() {
		return agreement;
	}

	public void setAgreement(AgreementItem agreement) {
		this.agreement = agreement;
	}
}
