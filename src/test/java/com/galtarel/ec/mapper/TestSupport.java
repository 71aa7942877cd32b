package com.galtarel.ec.mapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.galtarel.ec.server.NewManifest;
import com.galtarel.ec.shared.ManifestConstants;

/**
 * Plays the caller of the library: builds manifests and properties, runs mappings through the
 * engines and starts the MI API server stand-in once for all tests.
 */
class TestSupport {

	interface Body {
		void run(TestMapping mapping) throws Exception;
	}

	static class TestMapping extends Mapping {

		private Body body;

		TestMapping(Body body) {
			this.body = body;
		}

		public void mapMain() {
			try {
				body.run(this);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static int serverPort;
	private static BlockingQueue<String> serverLines = new LinkedBlockingQueue<String>();

	static NewManifest manifest(String... items) {
		NewManifest manifest = new NewManifest();
		manifest.putItem(ManifestConstants.CMN_UUID, UUID.randomUUID().toString());
		for (int i = 0; i < items.length; i += 2) {
			manifest.putItem(items[i], items[i + 1]);
		}
		return manifest;
	}

	static Properties props(String... pairs) {
		Properties props = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return props;
	}

	/**
	 * Runs the mapping through the StAX or AXIOM engine and returns its output.
	 */
	static String run(TestMapping mapping, NewManifest manifest, boolean useStax, String input, Properties dbRef) throws Exception {
		StringWriter out = new StringWriter();
		mapping.initialize(manifest, useStax);
		mapping.runMappping(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), new PrintWriter(out), apiRef(), new Properties(), dbRef, 0);
		return out.toString();
	}

	/**
	 * Runs the mapping through the MBM status engine against the MI API server stand-in.
	 */
	static TestMapping runMBM(NewManifest manifest, Body body) throws Exception {
		Properties apiRef = apiRef();
		serverLines.clear();
		TestMapping mapping = new TestMapping(body);
		mapping.initialize(manifest);
		mapping.runMappping(apiRef, new Properties(), 0);
		return mapping;
	}

	/**
	 * API properties of the stand-in, which knows the MBM identifier MBM1.
	 */
	static synchronized Properties apiRef() throws IOException {
		if (serverPort == 0) {
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MIServer.java", "0", "MBM1")
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String first = lines.readLine();
			serverPort = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = lines.readLine()) != null;) {
						serverLines.add(line);
					}
				} catch (IOException ignore) {}
			});
			reader.setDaemon(true);
			reader.start();
		}
		return props("Host", "localhost", "Port", String.valueOf(serverPort), "User", "TESTER");
	}

	/**
	 * The next change that the stand-in printed, or null when none came.
	 */
	static String nextServerLine() throws InterruptedException {
		return serverLines.poll(10, TimeUnit.SECONDS);
	}
}
