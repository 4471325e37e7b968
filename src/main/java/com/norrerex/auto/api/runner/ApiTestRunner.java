package com.norrerex.auto.api.runner;

import com.norrerex.auto.api.lib.config.Config;

import cucumber.api.CucumberOptions;
import cucumber.api.junit.Cucumber;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;

/**
 * Runs the features under Features/ of the working folder with the step definitions of this
 * library. The Extent report lands one folder below output/, so its links ../<scenario>/output/...
 * open the output copies.
 */
@RunWith(Cucumber.class)
@CucumberOptions(features = "Features", glue = "com.norrerex.auto.api.stepDefinitions",
		plugin = {"pretty", "com.cucumber.listener.ExtentCucumberFormatter:output/report/report.html"})
public class ApiTestRunner {

	@BeforeClass
	public static void setUp() throws IOException {
		// Runs once before any feature, so every scenario starts from the suite set up by Config;
		// an IOException here fails the whole run.
		Config.intializeSuite();
	}
}
