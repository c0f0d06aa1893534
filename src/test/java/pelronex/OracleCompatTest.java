/*
 * Checks that the SQL functions NVL, NVL2, DECODE, SYSDATE, SYSTIMESTAMP, TO_CHAR and TO_DATE,
 * once registered on an in-memory SQLite connection, return the expected text. Every query goes
 * through one, which reads a single value.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class OracleCompatTest {

    @Test
    void oracleFunctionsAnswerInSqlite() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            // Registration has to come before the first query, because every statement below calls
            // one of these functions.
            OracleCompat.registerFunctions(c);
            assertEquals("x", one(c, "SELECT NVL(NULL, 'x')"));
            assertEquals("a", one(c, "SELECT NVL('a', 'x')"));
            assertEquals("y", one(c, "SELECT NVL2('a', 'y', 'n')"));
            assertEquals("n", one(c, "SELECT NVL2(NULL, 'y', 'n')"));
            // DECODE: matching pair, NULL matching NULL, default, and no default.
            assertEquals("two", one(c, "SELECT DECODE(2, 1, 'one', 2, 'two', 'other')"));
            assertEquals("none", one(c, "SELECT DECODE(NULL, NULL, 'none', 'other')"));
            assertEquals("other", one(c, "SELECT DECODE(3, 1, 'one', 2, 'two', 'other')"));
            assertNull(one(c, "SELECT DECODE(3, 1, 'one', 2, 'two')"));
            // Only the shape is checked, a date and a 24-hour time to the second, because the
            // value follows the clock.
            assertTrue(one(c, "SELECT SYSDATE()").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertTrue(one(c, "SELECT SYSTIMESTAMP()").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            // TO_CHAR: date-time, date only, no format, unparseable input.
            assertEquals("05/03/2024 14:07", one(c, "SELECT TO_CHAR('2024-03-05 14:07:09', 'DD/MM/YYYY HH24:MI')"));
            // A value with no time part is read as midnight, so HH24 gives 00.
            assertEquals("20240305 00", one(c, "SELECT TO_CHAR('2024-03-05', 'YYYYMMDD HH24')"));
            assertEquals("2024-03-05", one(c, "SELECT TO_CHAR('2024-03-05')"));
            // Text that cannot be read as a date comes back unchanged.
            assertEquals("soon", one(c, "SELECT TO_CHAR('soon', 'YYYY')"));
            assertEquals("2024-03-05 14:07:00", one(c, "SELECT TO_DATE('05.03.2024 14:07', 'DD.MM.YYYY HH24:MI')"));
        }
    }

    private static String one(Connection c, String sql) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // A SELECT without FROM always yields one row, so the result of next() is not checked;
            // a SQL NULL comes back as null.
            rs.next();
            return rs.getString(1);
        }
    }
}
