// Stand-in for the Oracle JDBC driver (no Oracle database runs here): hands jdbc:oracle:thin:@ URLs on to H2.
package oracle.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Takes the class name of the real driver, so a classpath that lists it first answers in its place.
 * Each service name (the last part of the URL after '@', '/' or ':') is one H2 database in Oracle
 * mode under the folder of the system property oracle.standin.dir (default ./oracle-standin); the
 * user is the schema, created on first use. Passwords are not checked.
 */
public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:@";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String service = url.substring(PREFIX.length()).replaceAll(".*[/:@]", "").replaceAll("\\W", "_");
        File dir = new File(System.getProperty("oracle.standin.dir", "oracle-standin"));
        dir.mkdirs();
        Properties h2 = new Properties();
        h2.setProperty("user", "sa");
        h2.setProperty("password", "");
        // Host and port in the URL are dropped and a local H2 file is opened, whereas the real
        // thin driver connects to the named server.
        Connection c = org.h2.Driver.load().connect("jdbc:h2:" + new File(dir, service).getAbsolutePath()
                + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", h2);
        String user = info == null ? null : info.getProperty("user");
        if (user != null && !user.isEmpty()) {
            String schema = user.toUpperCase();
            // H2 can fail two sessions that create the same schema at once, so creation takes turns.
            synchronized (OracleDriver.class) {
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema.replace("\"", "\"\"") + "\"");
                }
            }
            c.setSchema(schema);
        }
        return c;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Reports 0, whereas the real driver reports its own major version number.
        return 0;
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
