package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.h2.tools.Server;

/**
 * Starts the stand-ins on localhost with the settings file given (stand-ins.properties), each
 * answering before this returns: the REST API and its token server, the MarkLogic REST server, the
 * SFTP server of the inbound adapter and the H2 server behind the Oracle driver stand-in.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		settings.load(new FileReader(args[0]));
		SSLContext ssl = sslContext(settings);
		https(ssl, Integer.parseInt(settings.getProperty("api.port"))).createContext("/", new ApiStandIn(settings));
		https(ssl, Integer.parseInt(settings.getProperty("ml.port"))).createContext("/", new MarkLogicStandIn(settings));
		Server.createTcpServer("-tcpPort", settings.getProperty("h2.port"), "-baseDir", settings.getProperty("h2.folder"), "-ifNotExists").start();
		sftp(settings);
		System.out.println("Stand-ins started.");
	}

	static void sftp(Properties settings) throws Exception {
		Path root = Files.createDirectories(Paths.get(settings.getProperty("sftp.folder")).toAbsolutePath());
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(Integer.parseInt(settings.getProperty("sftp.port")));
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(settings.getProperty("sftp.hostkey"))));
		server.setPasswordAuthenticator((user, password, session) -> user.equals(settings.getProperty("sftp.user"))
				&& password.equals(settings.getProperty("sftp.password")));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
	}

	static HttpsServer https(SSLContext ssl, int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.start();
		return server;
	}

	static SSLContext sslContext(Properties settings) throws Exception {
		char[] password = settings.getProperty("keystore.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(settings.getProperty("keystore")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}

	static Map<String, List<String>> params(String query) {
		Map<String, List<String>> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
					.add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static String first(Map<String, List<String>> params, String name, String otherwise) {
		return params.containsKey(name) ? params.get(name).get(0) : otherwise;
	}

	static void send(HttpExchange exchange, int status, String contentType, String answer) throws IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
