/*
 * Adds Oracle-style SQL functions to a SQLite connection through the sqlite-jdbc Function class.
 * Each nested class's xFunc reads its arguments as text and sets either a text result or SQL NULL.
 * The date functions share toJavaPattern, which turns Oracle format tokens into a
 * DateTimeFormatter, and TO_CHAR first parses its input with parseDateTime, which tries several
 * layouts. A conversion that fails returns the input text unchanged. Only NVL, NVL2 and DECODE
 * throw, and only when given too few arguments. Registration applies to one connection and must
 * happen before SQL on that connection uses these names.
 */
package pelronex;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.Function;

/**
 * Oracle SQL function compatibility layer for SQLite.
 * Provides Oracle-specific functions that don't exist in SQLite.
 */
public final class OracleCompat {

    private static final Logger LOG = LoggerFactory.getLogger(OracleCompat.class);

    /**
     * Private constructor: the class holds only static members.
     */
    private OracleCompat() {}

    /**
     * Register all Oracle compatibility functions with the connection.
     */
    public static void registerFunctions(Connection conn) throws SQLException {
        // Registration is per connection, so each new connection needs its own call.
        Function.create(conn, "NVL", new NvlFunction());
        Function.create(conn, "NVL2", new Nvl2Function());
        Function.create(conn, "DECODE", new DecodeFunction());
        Function.create(conn, "SYSDATE", new SysdateFunction());
        // SYSTIMESTAMP shares the SYSDATE implementation, so it also returns a string with whole
        // seconds.
        Function.create(conn, "SYSTIMESTAMP", new SysdateFunction());
        Function.create(conn, "TO_CHAR", new ToCharFunction());
        Function.create(conn, "TO_DATE", new ToDateFunction());

        LOG.debug("Registered Oracle compat functions: NVL, NVL2, DECODE, SYSDATE, SYSTIMESTAMP, TO_CHAR, TO_DATE");
    }

    // ========== NVL(value, replacement) ==========

    private static final class NvlFunction extends Function {
        @Override
        protected void xFunc() throws SQLException {
            if (args() < 2) throw new SQLException("NVL requires 2 arguments");
            // value_text gives null for SQL NULL and text for any other value, so a numeric
            // argument comes back as text.
            String val = value_text(0);
            if (val != null) {
                result(val);
            } else {
                String repl = value_text(1);
                if (repl != null) {
                    result(repl);
                } else {
                    // result() with no arguments sets SQL NULL.
                    result();
                }
            }
        }
    }

    // ========== NVL2(value, ifNotNull, ifNull) ==========

    private static final class Nvl2Function extends Function {
        @Override
        protected void xFunc() throws SQLException {
            if (args() < 3) throw new SQLException("NVL2 requires 3 arguments");
            String val = value_text(0);
            // Only the branch that is chosen is read.
            String res = (val != null) ? value_text(1) : value_text(2);
            if (res != null) {
                result(res);
            } else {
                result();
            }
        }
    }

    // ========== DECODE(expr, search1, result1, ..., default) ==========

    private static final class DecodeFunction extends Function {
        @Override
        protected void xFunc() throws SQLException {
            int n = args();
            if (n < 3) throw new SQLException("DECODE requires at least 3 arguments");

            String expr = value_text(0);
            int i = 1;

            // i+1<n means a search argument is only tried when its result argument exists; a
            // leftover odd argument is the default. With DECODE(x,'a',1,'b',2,0), n is 6, pairs
            // 1-2 and 3-4 are tried, i ends at 5, and argument 5 is the default. With n equal to
            // 5, i ends at 5 and the result is NULL.
            while (i + 1 < n) {
                String search = value_text(i);
                if (valuesEqual(expr, search)) {
                    String res = value_text(i + 1);
                    if (res != null) {
                        result(res);
                    } else {
                        result();
                    }
                    return;
                }
                i += 2;
            }

            if (i < n) {
                String def = value_text(i);
                if (def != null) {
                    result(def);
                } else {
                    result();
                }
            } else {
                result();
            }
        }

        /**
         * Two NULLs count as equal here, unlike SQL '='. Comparison is on text, so '1' and '1.0'
         * do not match.
         */
        private static boolean valuesEqual(String a, String b) {
            if (a == null && b == null) return true;
            if (a == null || b == null) return false;
            return a.equals(b);
        }
    }

    // ========== SYSDATE - current datetime ==========

    private static final class SysdateFunction extends Function {
        private static final DateTimeFormatter TS_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        @Override
        protected void xFunc() throws SQLException {
            // Uses the JVM default time zone at the moment of the call, formatted to whole
            // seconds.
            result(LocalDateTime.now().format(TS_FORMAT));
        }
    }

    // ========== TO_CHAR(date, format) ==========

    private static final class ToCharFunction extends Function {
        @Override
        protected void xFunc() throws SQLException {
            int n = args();
            // No arguments gives NULL, and a single argument comes back unchanged.
            if (n == 0) { result(); return; }

            String dateStr = value_text(0);
            if (dateStr == null) { result(); return; }

            if (n < 2) { result(dateStr); return; }

            String format = value_text(1);
            if (format == null || format.isEmpty()) { result(dateStr); return; }

            // An input no layout accepts, or a format that makes an invalid pattern, returns the
            // input text unchanged. For example, 'DD/MM/YYYY' becomes 'dd/MM/yyyy'.
            try {
                LocalDateTime dt = parseDateTime(dateStr);
                if (dt == null) { result(dateStr); return; }
                result(dt.format(toJavaPattern(format)));
            } catch (Exception e) {
                result(dateStr);
            }
        }
    }

    // ========== TO_DATE(string, format) ==========

    private static final class ToDateFunction extends Function {
        @Override
        protected void xFunc() throws SQLException {
            int n = args();
            if (n == 0) { result(); return; }

            String dateStr = value_text(0);
            if (dateStr == null) { result(); return; }

            // Oracle-style default, converted by toJavaPattern like any given format
            String format = n >= 2 ? value_text(1) : "YYYY-MM-DD HH24:MI:SS";

            try {
                // A NULL or empty format falls back to ISO_LOCAL_DATE_TIME, which expects a 'T'
                // between date and time. LocalDateTime.parse needs time fields, so a date-only
                // format throws and the input is returned.
                DateTimeFormatter fmt = format != null && !format.isEmpty()
                        ? toJavaPattern(format) : DateTimeFormatter.ISO_LOCAL_DATE_TIME;
                LocalDateTime dt = LocalDateTime.parse(dateStr, fmt);
                // Any parsed result is normalised to the same layout SYSDATE produces.
                result(dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            } catch (Exception e) {
                result(dateStr);
            }
        }
    }

    // ========== Helpers ==========

    private static LocalDateTime parseDateTime(String s) {
        // Layouts are tried in order and the first that parses wins. A date-only match gets
        // midnight, ISO_DATE_TIME also accepts an offset or zone, and null means no layout
        // matched.
        DateTimeFormatter dateOnly = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        for (DateTimeFormatter fmt : new DateTimeFormatter[]{
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
                dateOnly,
                DateTimeFormatter.ISO_LOCAL_DATE_TIME,
                DateTimeFormatter.ISO_DATE_TIME}) {
            try {
                if (fmt == DateTimeFormatter.ISO_DATE_TIME) {
                    return LocalDateTime.parse(s, fmt);
                }
                // Every pattern but the date-only one carries a time part
                if (fmt != dateOnly) {
                    return LocalDateTime.parse(s, fmt);
                }
                return LocalDateTime.of(LocalDate.parse(s, fmt), LocalTime.MIDNIGHT);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Scans left to right and checks longer tokens before their prefixes: YYYY before YY, HH24
     * before HH, MON before MM. Matching ignores case, and any other character is copied as is.
     * For example, 'DD-MON-YYYY HH24:MI' becomes 'dd-MMM-yyyy HH:mm', while a bare HH maps to
     * 12-hour 'hh'.
     */
    static DateTimeFormatter toJavaPattern(String oracleFormat) {
        StringBuilder sb = new StringBuilder(oracleFormat.length());
        int i = 0;
        while (i < oracleFormat.length()) {
            String remaining = oracleFormat.substring(i);
            if (startsWithIgnoreCase(remaining, "YYYY")) {
                sb.append("yyyy"); i += 4;
            } else if (startsWithIgnoreCase(remaining, "YY")) {
                sb.append("yy"); i += 2;
            } else if (startsWithIgnoreCase(remaining, "MON")) {
                sb.append("MMM"); i += 3;
            } else if (startsWithIgnoreCase(remaining, "MM")) {
                sb.append("MM"); i += 2;
            } else if (startsWithIgnoreCase(remaining, "DD")) {
                sb.append("dd"); i += 2;
            } else if (startsWithIgnoreCase(remaining, "HH24")) {
                sb.append("HH"); i += 4;
            } else if (startsWithIgnoreCase(remaining, "HH")) {
                sb.append("hh"); i += 2;
            } else if (startsWithIgnoreCase(remaining, "MI")) {
                sb.append("mm"); i += 2;
            } else if (startsWithIgnoreCase(remaining, "SS")) {
                sb.append("ss"); i += 2;
            } else {
                sb.append(oracleFormat.charAt(i)); i++;
            }
        }
        return DateTimeFormatter.ofPattern(sb.toString());
    }

    private static boolean startsWithIgnoreCase(String s, String prefix) {
        // The length check keeps substring in range near the end of the format.
        return s.length() >= prefix.length() && s.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }
}
