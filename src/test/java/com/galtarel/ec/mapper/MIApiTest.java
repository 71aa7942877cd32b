/*
 * Checks the MBM status and log calls against the test MI server, which records each received call
 * as a text line for nextServerLine. One test filters statuses and trims text, one adds a log
 * line, and one covers the NOK reply that the server gives for an unknown MBM identifier.
 */
package com.galtarel.ec.mapper;

import static com.galtarel.ec.mapper.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.galtarel.ec.server.NewManifest;
import com.galtarel.ec.shared.ManifestConstants;
import com.galtarel.ec.utility.MeCError;

public class MIApiTest {

	/**
	 * Builds a manifest with the given MBM identifier and partner ACME, so ${CMN_PARTNER} resolves
	 * to ACME.
	 */
	private static NewManifest order(String mbmi) {
		return manifest(ManifestConstants.MVX_MBM_IDENTIFIER, mbmi, ManifestConstants.CMN_PARTNER, "ACME");
	}

	@Test
	public void setOutboundMBMStatusSendsOnlyValidStatusesWithFormattedText() throws Exception {
		// One known placeholder, one unknown, and enough padding to exceed the length limit.
		String text = "Order for ${CMN_PARTNER} ${NO_SUCH} " + "x".repeat(80);
		runMBM(order("MBM1"), m -> {
			// Statuses 20 and 91 and a call without an identifier are expected to send nothing.
			// Only the status 90 call should produce the first recorded line.
			m.setOutboundMBMStatus(20, "too low", false);
			m.setOutboundMBMStatus(91, "too high", false);
			m.getManifest().putItem(ManifestConstants.MVX_MBM_IDENTIFIER, null);
			m.setOutboundMBMStatus(30, "no identifier", false);
			m.getManifest().putItem(ManifestConstants.MVX_MBM_IDENTIFIER, "MBM1");
			m.setOutboundMBMStatus(90, text, false);
			assertTrue(m.isLastAPICallOK());
		});
		// After formatting, the text is cut to 78 characters; ${NO_SUCH} is kept as written
		// because no such constant exists.
		String expected = ("Order for ACME ${NO_SUCH} " + "x".repeat(80)).substring(0, 78);
		assertEquals("TESTER set status of MBM1 to 90: " + expected, nextServerLine());
	}

	@Test
	public void addOutboundMBMLogAddsLogLine() throws Exception {
		runMBM(order("MBM1"), m -> m.addOutboundMBMLog("Picked up by carrier", false));
		assertEquals("TESTER added log to MBM1: Picked up by carrier", nextServerLine());
	}

	@Test
	public void nokFailsTheMappingUnlessIgnored() throws Exception {
		try {
			// With ignore false, a NOK reply surfaces as MeCError carrying the server's message.
			runMBM(order("UNKNOWN"), m -> m.setOutboundMBMStatus(30, "sent", false));
			fail("NOK was not raised");
		} catch (MeCError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("MBM identifier UNKNOWN does not exist"));
		}

		// With ignore true, both calls pass. The NOK is still recorded, and its message is kept as
		// the last API message.
		TestMapping mapping = runMBM(order("UNKNOWN"), m -> {
			m.addOutboundMBMLog("first", true);
			m.setOutboundMBMStatus(30, "second", true);
		});
		assertTrue(mapping.isLastAPICallOK());
		assertTrue(mapping.hasNOKOccurred());
		assertEquals("MBM identifier UNKNOWN does not exist", mapping.getLastAPIMessage());
	}
}
