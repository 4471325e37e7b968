/*
 * Runs the SFTP feature once for the whole class and then checks its scenarios one by one. Payload
 * copies must land in the inbound folder with full permissions. The REQUEST_JSON row must name the
 * copy that was sent. A missing payload must fail its step, and an SSH connection with a wrong
 * password must throw.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSchException;
import com.norrerex.auto.api.lib.util.DBUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Result;

/** The copy to the inbound adapter against the SFTP stand-in (started by stubs/start). */
public class SftpStepsTest extends FeatureRun {

	static final File INBOUND = new File("../../stubs/target/sftp/inbound");
	static Result result;
	static long start;

	@BeforeClass
	public static void runFeature() {
		INBOUND.mkdirs();
		// Rounded down to whole seconds because file modification times may carry only second
		// precision; e.g. 12345678901 ms becomes 12345678000, so a file written in that same
		// second still passes the lastModified check.
		start = System.currentTimeMillis() / 1000 * 1000;
		result = run("Features/sftp/sftp.feature");
	}

	static File landed(String prefix) throws Exception {
		for (File file : INBOUND.listFiles()) {
			// Only names like Fund_auto_123.json written since start count, so copies from earlier
			// runs are skipped; the prefix is read as part of a regular expression.
			if (file.getName().matches(prefix + "_auto_\\d+\\.json") && file.lastModified() >= start) {
				assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
				return file;
			}
		}
		// With no match the callers get null, and the chained toPath() then fails with a
		// NullPointerException rather than an assertion message.
		return null;
	}

	@Test
	public void payloadCopiesLandInTheInboundFolder() throws Exception {
		assertNull(failureOf(result, "Copy the payload"));
		assertTrue(new String(Files.readAllBytes(landed("Fund").toPath())).contains("IA-1"));
		assertNull(failureOf(result, "Copy the IA payload that was set"));
		File copy = landed("Ia");
		// REQUEST_JSON row 1 points at the timestamped copy that was sent
		assertEquals(copy.getName(), new File(getTestData("REQUEST_JSON", 1)).getName());
		assertTrue(new File(getTestData("REQUEST_JSON", 1)).exists());
	}

	@Test
	public void missingPayloadFailsTheStep() {
		assertTrue(failureOf(result, "A payload that does not exist").contains("Missing.json"));
	}

	@Test(expected = JSchException.class)
	public void connectionTakesTheCredentialsItIsGiven() throws Exception {
		// The password is deliberately changed so that authentication cannot succeed; the test
		// passes only if sshConnect lets the JSchException out.
		new DBUtil().sshConnect(getEnvPropertyOf("ia.server"), getEnvPropertyOf("ia.user"), "not-" + getEnvPropertyOf("ia.password"));
	}
}
