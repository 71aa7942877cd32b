package com.galtarel.ec.mapper;

import static com.galtarel.ec.mapper.TestSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.galtarel.ec.server.DocStateHolder;
import com.galtarel.ec.server.NewManifest;
import com.galtarel.ec.shared.ManifestConstants;
import com.galtarel.ec.shared.dbitems.AgreementItem;
import com.galtarel.ec.shared.dbitems.TargetGroupItem;
import com.galtarel.ec.shared.dbitems.TargetItem;
import com.galtarel.ec.utility.MeCError;
import com.galtarel.ec.utility.MecException;

public class MappingTest {

	@Test
	public void getManifestInfoLooksInApiPropertiesThenManifestThenTargets() throws Exception {
		NewManifest manifest = manifest("warehouse", "Main");
		// The target names differ only in case. The test expects "REGION" to give "South", the
		// later region target, and expects the manifest item "warehouse" to win over the
		// "WAREHOUSE" target.
		manifest.setAgreement(new AgreementItem(new TargetGroupItem(Arrays.asList(new TargetItem("WAREHOUSE", "Target"),
				new TargetItem("region", "North"), new TargetItem("Region", "South")))));
		TestMapping mapping = runMBM(manifest, m -> {});

		// These asserts expect the "com:mvx" keys to read the Host, Port and User properties that
		// apiRef returns.
		assertEquals("localhost", mapping.getManifestInfo("com:mvxHost"));
		assertEquals(apiRef().getProperty("Port"), mapping.getManifestInfo("com:mvxPort"));
		assertEquals("TESTER", mapping.getManifestInfo("com:mvxUser"));
		assertEquals("Main", mapping.getManifestInfo("warehouse"));
		assertEquals("South", mapping.getManifestInfo("REGION"));
		assertNull(mapping.getManifestInfo("nothing"));
	}

	@Test
	public void setManifestInfoTakesOnlyMapAgrAndDafKeysUpTo1024Characters() throws Exception {
		NewManifest manifest = manifest();
		runMBM(manifest, m -> {
			assertTrue(m.setManifestInfo("map:a", "1"));
			// Exactly 1024 characters is accepted while 1025 is refused below, which pins the
			// limit.
			assertTrue(m.setManifestInfo("agr:b", "x".repeat(1024)));
			assertTrue(m.setManifestInfo("daf:c", "3"));
			// A refused key or value must not reach the manifest, as checked after the run.
			assertFalse(m.setManifestInfo("cmn:partner", "4"));
			assertFalse(m.setManifestInfo("map:d", "x".repeat(1025)));
		});
		assertEquals("1", manifest.getItem("map:a"));
		assertEquals("3", manifest.getItem("daf:c"));
		assertNull(manifest.getItem("cmn:partner"));
		assertNull(manifest.getItem("map:d"));
	}

	@Test
	public void recoverableFlagsReachDocStateHolder() throws Exception {
		NewManifest manifest = manifest();
		DocStateHolder holder = DocStateHolder.getInstance();
		runMBM(manifest, m -> {
			// The holder reads state for this same manifest, so each flag change on the mapping
			// must show there at once.
			assertTrue(holder.isRecoverable(manifest));
			m.setUnrecoverableFlag();
			assertFalse(m.getRecoverableFlag());
			assertFalse(holder.isRecoverable(manifest));
			m.setRecoverableFlag(true);
			assertTrue(m.getRecoverableFlag());
			assertTrue(holder.isRecoverable(manifest));
		});
	}

	@Test
	public void getConstantFindsFieldsByName() {
		assertEquals("cmn:partner", ManifestConstants.getConstant("CMN_PARTNER"));
		assertNull(ManifestConstants.getConstant("NO_SUCH_CONSTANT"));
	}

	/**
	 * Records one successful API before the body runs, so the expected message lists it; returns
	 * the thrown exception, or fails the test if nothing is thrown.
	 */
	private static Throwable failure(Body body) throws Exception {
		try {
			run(new TestMapping(m -> {
				m.successfulAPIs.add("/CRS610MI/GetBasicData");
				body.run(m);
			}), manifest(), true, "<a/>", null);
		} catch (Exception e) {
			return e;
		}
		throw new AssertionError("mapping did not fail");
	}

	@Test
	public void runMapppingPassesOnFailuresWithTheSuccessfulApis() throws Exception {
		String apis = "Succesfully ran MI/API=>/CRS610MI/GetBasicData\n";
		Throwable e = failure(m -> m.abort());
		assertEquals(MappingCancelException.class, e.getClass());
		assertEquals(apis, e.getMessage());
		assertEquals("Message processing aborted", e.getCause().getMessage());
		assertEquals("stop", failure(m -> m.abort("stop")).getCause().getMessage());

		e = failure(m -> {});
		// A StAX document without a root element fails in the engine.
		assertEquals(MecException.class, e.getClass());
		assertEquals(apis, e.getMessage());
		assertTrue(e.getCause() instanceof MecException);

		MeCError error = new MeCError("api failed");
		// Errors the body throws directly come back as the same instance, unwrapped.
		assertSame(error, failure(m -> { throw error; }));
		IllegalStateException other = new IllegalStateException();
		assertSame(other, failure(m -> { throw other; }));
	}
}
