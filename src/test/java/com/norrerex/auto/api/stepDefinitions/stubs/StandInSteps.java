package com.norrerex.auto.api.stepDefinitions.stubs;

import com.norrerex.auto.api.lib.config.Config;

import cucumber.api.java.en.Given;

import io.restassured.builder.ResponseBuilder;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.junit.Assert;

/**
 * Test-only steps: loads a document into the MarkLogic stand-in as a user does (PUT /v1/documents),
 * with its $GV_ tokens replaced by the global variables of the run; takes an error answer whose
 * messageText is one string, which the API stand-in does not give. The runner's glue finds them on
 * the test classpath.
 */
public class StandInSteps extends Config {

	@Given("^the MarkLogic stand-in holds \"([^\"]*)\" in database \"([^\"]*)\" and collection \"([^\"]*)\"$")
	public void the_marklogic_stand_in_holds(String file, String database, String collection) throws Exception {
		String document = new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "JSONFiles/Payload", file)));
		Matcher m = Pattern.compile("\\$GV_[A-Z_]+").matcher(document);
		while (m.find()) {
			document = document.replace(m.group(), getGlobalVariable(m.group()).toString());
		}
		String credentials = getEnvPropertyOf("db.username") + ":" + getEnvPropertyOf("db.password");
		HttpRequest put = HttpRequest.newBuilder(URI.create("https://" + getEnvPropertyOf("db.server") + ":" + getEnvPropertyOf("db.port")
				+ "/v1/documents?database=" + database + "&collection=" + collection + "&uri=" + URLEncoder.encode("/" + file + "/" + System.nanoTime(), StandardCharsets.UTF_8)))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.PUT(HttpRequest.BodyPublishers.ofString(document)).build();
		HttpResponse<String> answer = HttpClient.newBuilder().sslContext(SSLContext.getDefault()).build().send(put, HttpResponse.BodyHandlers.ofString());
		Assert.assertEquals(answer.body(), 201, answer.statusCode());
	}

	@Given("^the API answers the single error message \"([^\"]*)\"$")
	public void the_api_answers_the_single_error_message(String message) {
		response = new ResponseBuilder().setStatusCode(400).setContentType("application/json")
				.setBody("{\"errorResponse\":{\"messageText\":\"" + message + "\"}}").build();
	}
}
