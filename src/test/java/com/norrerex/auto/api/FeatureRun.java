package com.norrerex.auto.api;

import static org.junit.Assert.assertTrue;

import com.norrerex.auto.api.lib.config.Config;
import com.norrerex.auto.api.runner.ApiTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs features of the scratch working folder (target/work) through the runner, as a user's run
 * would, and reads back what they wrote. Cucumber reads cucumber.options and the report path once
 * per JVM, so a test class runs the runner once (surefire forks a JVM per class).
 */
public abstract class FeatureRun extends Config {

	protected static Result run(String... features) {
		// Several features are joined by spaces. This replaces the features of @CucumberOptions,
		// but only for the first run in the JVM.
		System.setProperty("cucumber.options", String.join(" ", features));
		return JUnitCore.runClasses(ApiTestRunner.class);
	}

	/** The failure message of the scenario, or null when it passed. */
	protected static String failureOf(Result result, String scenario) {
		for (Failure failure : result.getFailures()) {
			// Matches the display name Cucumber gives a scenario; a passed scenario and an unknown
			// name both give null.
			if (failure.getDescription().getDisplayName().equals("Scenario: " + scenario)) {
				// String.valueOf turns a null message into "null", so a failure is never read as a
				// pass.
				return String.valueOf(failure.getMessage());
			}
		}
		return null;
	}

	protected static void assertPassed(Result result) {
		StringBuilder failures = new StringBuilder();
		for (Failure failure : result.getFailures()) {
			// Every failure goes into the message, so one assert shows all failing scenarios.
			failures.append(failure.getDescription().getDisplayName()).append(": ").append(failure.getMessage()).append("\n");
		}
		assertTrue(failures.toString(), result.wasSuccessful());
	}

	protected static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), path)));
	}

	/** A cell of a workbook, the path relative to the working folder. */
	protected static String cell(String path, String sheet, int row, int col) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(System.getProperty("user.dir") + "/" + path))) {
			// Row and column are zero-based, and the cell is given as displayed. A missing sheet
			// or row throws NullPointerException.
			return new DataFormatter().formatCellValue(workbook.getSheet(sheet).getRow(row).getCell(col));
		}
	}
}
