package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the MarkLogic REST server: the calls the Java client makes to write, read and
 * search JSON documents, one store per database parameter, behind BASIC authentication. A search
 * evaluates the structured query the client sends (and, collection, container on a JSON property,
 * value and word) over the stored documents.
 */
public class MarkLogicStandIn implements HttpHandler {

	/** A stored document: its JSON and its collections. */
	private static class Document {
		final JsonElement json;
		final Set<String> collections;

		Document(JsonElement json, Set<String> collections) {
			this.json = json;
			this.collections = collections;
		}
	}

	private final Properties settings;
	private final Map<String, Map<String, Document>> databases = new HashMap<>();

	public MarkLogicStandIn(Properties settings) {
		this.settings = settings;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String credentials = settings.getProperty("ml.user") + ":" + settings.getProperty("ml.password");
		if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"public\"");
			StandIns.send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		Map<String, List<String>> params = StandIns.params(exchange.getRequestURI().getRawQuery());
		Map<String, Document> store = databases.computeIfAbsent(StandIns.first(params, "database", "Documents"), name -> new LinkedHashMap<>());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		String uri = StandIns.first(params, "uri", null);
		try {
			if (route.equals("PUT /v1/documents") && uri != null) {
				store.put(uri, new Document(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)),
						new HashSet<>(params.getOrDefault("collection", new ArrayList<>()))));
				// Every write gets 201 here, even one that replaces a URI already stored, whereas
				// MarkLogic answers 204 No Content when it updates an existing document.
				StandIns.send(exchange, 201, "text/plain", "");
			} else if (route.equals("GET /v1/documents") && store.containsKey(uri)) {
				StandIns.send(exchange, 200, "application/json", store.get(uri).json.toString());
			} else if (route.equals("GET /v1/documents")) {
				StandIns.send(exchange, 404, "text/plain", "Document " + uri + " not found");
			} else if (route.equals("POST /v1/search")) {
				Element query = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
				StringBuilder answer = new StringBuilder();
				int index = 0;
				for (Entry<String, Document> doc : store.entrySet()) {
					if (matchesAll(query, doc.getValue(), Arrays.asList(new SimpleEntry<String, JsonElement>(null, doc.getValue().json)))) {
						String escaped = doc.getKey().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
						// Each result carries a fixed score, confidence and fitness of 0, whereas
						// MarkLogic computes relevance values for them.
						answer.append("<search:result index=\"").append(++index).append("\" uri=\"").append(escaped)
								.append("\" path=\"fn:doc(&quot;").append(escaped).append("&quot;)\" score=\"0\" confidence=\"0\" fitness=\"0\"")
								.append(" mimetype=\"application/json\" format=\"json\"/>");
					}
				}
				// All matches are returned with start fixed at 1 and pageLength only echoed back,
				// unlike MarkLogic, which returns at most pageLength results beginning at the
				// start parameter.
				StandIns.send(exchange, 200, "application/xml", "<search:response xmlns:search=\"http://marklogic.com/appservices/search\" total=\""
						+ index + "\" start=\"1\" page-length=\"" + StandIns.first(params, "pageLength", "10") + "\">" + answer + "</search:response>");
			} else {
				StandIns.send(exchange, 400, "text/plain", "Not served here: " + route);
			}
		} catch (Exception e) {
			StandIns.send(exchange, 400, "text/plain", e.toString());
		}
	}

	/** Whether every query element under parent holds within the scope (property name and value pairs). */
	private boolean matchesAll(Element parent, Document doc, List<Entry<String, JsonElement>> scope) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().endsWith("-query") && !matches((Element) child, doc, scope)) {
				return false;
			}
		}
		return true;
	}

	private boolean matches(Element query, Document doc, List<Entry<String, JsonElement>> scope) {
		String property = childText(query, "json-property");
		switch (query.getNodeName().replaceFirst(".*:", "")) {
		case "and-query":
			return matchesAll(query, doc, scope);
		case "collection-query":
			return doc.collections.contains(childText(query, "uri"));
		case "container-query":
			for (Entry<String, JsonElement> container : properties(scope, property)) {
				if (matchesAll(query, doc, Arrays.asList(container))) {
					return true;
				}
			}
			return false;
		case "value-query":
		case "word-query":
			String text = childText(query, "text");
			for (Entry<String, JsonElement> found : properties(scope, property)) {
				for (JsonElement value : found.getValue().isJsonArray() ? found.getValue().getAsJsonArray() : Arrays.asList(found.getValue())) {
					if (value.isJsonPrimitive() && (query.getNodeName().endsWith("value-query") ? equal(value, text, query.getAttribute("type"))
							: words(value.getAsString()).contains(words(text)))) {
						return true;
					}
				}
			}
			return false;
		default:
			// Only and, collection, container, value and word queries are served here; any other
			// kind, such as an or-query or a range query, ends in a 400 answer, while MarkLogic
			// evaluates them.
			throw new IllegalArgumentException("Query not served here: " + query.getNodeName());
		}
	}

	private static boolean equal(JsonElement value, String text, String type) {
		return type.equals("number") ? value.getAsJsonPrimitive().isNumber() && value.getAsDouble() == Double.parseDouble(text)
				: value.getAsString().equals(text);
	}

	/** The words of a text in lower case, each between spaces, so that a phrase matches words in sequence. */
	private static String words(String text) {
		return " " + String.join(" ", text.toLowerCase().split("\\W+")).trim() + " ";
	}

	/** Every property of the name in the scope, the scope's own entries and all they hold. */
	private static List<Entry<String, JsonElement>> properties(List<Entry<String, JsonElement>> scope, String name) {
		List<Entry<String, JsonElement>> found = new ArrayList<>();
		for (Entry<String, JsonElement> entry : scope) {
			if (name.equals(entry.getKey())) {
				found.add(entry);
			}
			JsonElement value = entry.getValue();
			if (value.isJsonObject()) {
				found.addAll(properties(new ArrayList<>(value.getAsJsonObject().entrySet()), name));
			} else if (value.isJsonArray()) {
				List<Entry<String, JsonElement>> items = new ArrayList<>();
				for (JsonElement item : value.getAsJsonArray()) {
					items.add(new SimpleEntry<>(null, item));
				}
				found.addAll(properties(items, name));
			}
		}
		return found;
	}

	private static String childText(Element query, String name) {
		for (Node child = query.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().replaceFirst(".*:", "").equals(name)) {
				return child.getTextContent();
			}
		}
		return null;
	}
}
