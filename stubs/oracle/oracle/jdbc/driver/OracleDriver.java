package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle JDBC driver (the real one stays off the classpath). It takes the URL
 * jdbc:oracle:thin:USER/PASSWORD@HOST:PORT/NAME and hands the connection, as USER with PASSWORD,
 * to the database NAME of the H2 server at HOST:PORT in Oracle mode (started by stubs/start).
 */
public class OracleDriver implements Driver {

	private static final Pattern THIN_URL = Pattern.compile("jdbc:oracle:thin:([^/]*)/(.*)@([^@/]+)/([^@/]+)");

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Info is ignored here; Oracle's driver also takes user and password from it.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = THIN_URL.matcher(url);
		if (!m.matches()) {
			return null;
		}
		return DriverManager.getConnection("jdbc:h2:tcp://" + m.group(3) + "/./" + m.group(4) + ";MODE=Oracle", m.group(1), m.group(2));
	}

	@Override
	public boolean acceptsURL(String url) {
		return THIN_URL.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
