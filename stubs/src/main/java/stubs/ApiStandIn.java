package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the REST API under test and its OAuth token server. It issues tokens to the clients
 * of its settings, and keeps the records of each collection in memory as a list of versions per
 * key value.
 */
public class ApiStandIn implements HttpHandler {

	private static final DateTimeFormatter LAST_MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final Properties settings;
	private final Set<String> tokens = new HashSet<>();
	private final Map<String, List<JsonObject>> records = new HashMap<>();
	private final Map<String, Integer> sequences = new HashMap<>();

	public ApiStandIn(Properties settings) {
		this.settings = settings;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/oauth2/token")) {
			token(exchange, body);
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// A token without the Bearer prefix is accepted too, whereas RFC 6750 has it sent as
		// Bearer followed by the token.
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			send(exchange, 401, error("invalid_token", "The access token is missing or was not issued here."));
			return;
		}
		String accept = exchange.getRequestHeaders().getFirst("Accept");
		if (accept != null && !acceptsJson(accept)) {
			send(exchange, 406, errorResponse("Cannot answer in " + accept + "; only application/json."));
			return;
		}
		String[] parts = path.replaceFirst("^/api/", "").split("/");
		String collection = parts[0];
		String keyField = settings.getProperty("api.collection." + collection + ".key");
		if (!path.startsWith("/api/") || keyField == null || parts.length > 2) {
			send(exchange, 404, errorResponse("No such resource: " + path));
			return;
		}
		String method = exchange.getRequestMethod();
		if (parts.length == 2 && method.equals("GET")) {
			List<JsonObject> versions = records.get(collection + "/" + parts[1]);
			if (versions == null) {
				send(exchange, 404, errorResponse(keyField + " " + parts[1] + " could not be found."));
				return;
			}
			JsonArray all = new JsonArray();
			versions.forEach(all::add);
			send(exchange, 200, all);
		} else if ((parts.length == 1 && method.equals("POST")) || (parts.length == 2 && method.equals("PUT"))) {
			store(exchange, collection, keyField, parts.length == 2 ? parts[1] : null, body);
		} else {
			send(exchange, 405, errorResponse(method + " is not allowed on " + path));
		}
	}

	private void token(HttpExchange exchange, String body) throws IOException {
		Map<String, List<String>> form = StandIns.params(body);
		if (!"client_credentials".equals(StandIns.first(form, "grant_type", null))) {
			send(exchange, 400, error("unsupported_grant_type", "Only client_credentials is granted."));
		} else if (!("," + settings.getProperty("api.clients") + ",").contains("," + StandIns.first(form, "client_id", null) + ":" + StandIns.first(form, "client_secret", null) + ",")) {
			send(exchange, 401, error("invalid_client", "Client authentication failed."));
		} else {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			JsonObject answer = new JsonObject();
			answer.addProperty("access_token", token);
			answer.addProperty("token_type", "Bearer");
			answer.addProperty("expires_in", 3600);
			send(exchange, 200, answer);
		}
	}

	/** POST (key null) stores a new record, PUT the next version of an existing one. */
	private void store(HttpExchange exchange, String collection, String keyField, String key, String body) throws IOException {
		JsonObject record;
		try {
			record = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			send(exchange, 400, errorResponse("The body is not a JSON object."));
			return;
		}
		JsonArray missing = new JsonArray();
		for (String field : settings.getProperty("api.collection." + collection + ".mandatory", "").split(",")) {
			JsonElement value = record.get(field.trim());
			if (!field.isBlank() && (value == null || value.isJsonNull() || value.getAsString().isEmpty())) {
				missing.add(field.trim() + " is mandatory.");
			}
		}
		if (missing.size() > 0) {
			send(exchange, 400, errorResponse(missing));
			return;
		}
		String keyValue = key != null ? key : record.get(keyField).getAsString();
		List<JsonObject> versions = records.get(collection + "/" + keyValue);
		if (key == null && versions != null) {
			send(exchange, 409, errorResponse(keyField + " " + keyValue + " already exists."));
			return;
		}
		if (key != null && versions == null) {
			send(exchange, 404, errorResponse(keyField + " " + keyValue + " could not be found."));
			return;
		}
		String identity;
		if (versions == null) {
			versions = new ArrayList<>();
			records.put(collection + "/" + keyValue, versions);
			int sequence = sequences.merge(collection, 1, Integer::sum);
			identity = collection.toUpperCase() + sequence;
		} else {
			String first = versions.get(0).get("identity").getAsString();
			identity = first.substring(0, first.lastIndexOf('-'));
		}
		for (JsonObject earlier : versions) {
			earlier.getAsJsonObject("versioningFields").addProperty("versionStatusType", "INACTIVE");
		}
		int versionNumber = versions.size() + 1;
		record.addProperty("identity", identity + "-" + versionNumber);
		record.addProperty("eventType", key == null ? "CREATED" : "UPDATED");
		record.addProperty("lastModified", LAST_MODIFIED.format(Instant.now()));
		JsonObject versioning = new JsonObject();
		versioning.addProperty("versionNumber", versionNumber);
		versioning.addProperty("versionStatusType", "ACTIVE");
		record.add("versioningFields", versioning);
		versions.add(record);
		send(exchange, key == null ? 201 : 200, record);
	}

	private static boolean acceptsJson(String accept) {
		for (String type : accept.split(",")) {
			String mediaType = type.split(";")[0].trim();
			if (mediaType.equals("*/*") || mediaType.equals("application/*") || mediaType.equals("application/json")) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject error(String error, String description) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", error);
		answer.addProperty("error_description", description);
		return answer;
	}

	private static JsonObject errorResponse(String message) {
		JsonArray messages = new JsonArray();
		messages.add(message);
		return errorResponse(messages);
	}

	private static JsonObject errorResponse(JsonArray messages) {
		JsonObject text = new JsonObject();
		text.add("messageText", messages);
		JsonObject answer = new JsonObject();
		answer.add("errorResponse", text);
		return answer;
	}

	static void send(HttpExchange exchange, int status, JsonElement answer) throws IOException {
		StandIns.send(exchange, status, "application/json", answer.toString());
	}
}
