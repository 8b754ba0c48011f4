/*
 * Checks the figures that ArchiveRobotApi reports through Host's skill command, against the demo
 * log rows listed below and against live database counts. skill runs the command over a window
 * from 60 days back to yesterday and parses each printed figure into a map. recent counts log rows
 * written within the last day: they fall inside the 30- and 90-day figures but outside the window.
 * count runs one count query with bound parameters. The tests cover the stored service config, an
 * upload way of 1 or no config at all, and missing input.
 */
package kd.fi.aef.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Database;
import standin.EntityStore;
import standin.Host;

/**
 * The demo log rows (data/aef_archive_log.rows.json) lie 2, 10, 20, 45, 70, 120, 200 and 400 days
 * back, ftype '1' at 2, 20, 45, 120 and 400. Rows that archive runs of other tests write lie within
 * the last day; they are counted here and added to what the demo rows give.
 */
public class ArchiveRobotApiTest {
    private static final long DAY = 86_400_000L;
    /**
     * Matches either total=<n> anywhere in a line, or an indented line whose first word is the key
     * and whose figure follows " = "; for example "  gdfasl ... = 9" gives key gdfasl and 9, and
     * group 1 stays null for the total form.
     */
    private static final Pattern FIGURE = Pattern.compile("(?:total=|^\\s+(\\w+) .* = )(\\d+)");

    @Test
    public void countsSchemesTheWindowAnd30And90DaysThroughTheConsole() throws SQLException {
        Map<String, Integer> r = skill(new Host(false));
        // Seven schemes with ids 5001 to 5007, plus any other schemes in the table.
        assertEquals(7 + count("select count(1) from t_aef_archivescheme where fid not between 5001 and 5007"),
                (int) r.get("gdfasl"));
        // With the stored config only ftype '1' rows count; in the window those lie 2, 20 and 45
        // days back, which makes 3.
        assertEquals(3, (int) r.get("total"));
        // Both figures count back from now, so rows of the last day are added: ftype '1' rows at 2
        // and 20 days give 2 within 30 days, and adding 45 gives 3 within 90.
        assertEquals(2 + recent(" and ftype = '1'"), (int) r.get("30tngdsl"));
        assertEquals(3 + recent(" and ftype = '1'"), (int) r.get("90tngdsl"));
    }

    /** Upload way 1, and then no service config at all, count every row. */
    @Test
    public void uploadwayOtherThan3Or5Or6CountsEveryRow() throws SQLException {
        // The config is copied before it is changed and then deleted, and saved back in finally so
        // other tests see it as before.
        DynamicObject config = EntityStore.get().find("aef_serviceconfig", 6001L).copy();
        Host host = new Host(false);
        try {
            // The first pass sets upload way 1 and saves; the second deletes the config; both must
            // give the same figures.
            for (String[] lines : new String[][] {{"set uploadway 1", "op save"}, {"op delete"}}) {
                host.run("open aef_serviceconfig pkid=6001");
                for (String line : lines) {
                    host.run(line);
                }
                host.run("close");
                Map<String, Integer> r = skill(host);
                // Now every row counts: within the window, 2, 10, 20 and 45 days make 4; within 30
                // days, 2, 10 and 20 make 3; within 90 days, adding 45 and 70 makes 5.
                assertEquals(4, (int) r.get("total"));
                assertEquals(3 + recent(""), (int) r.get("30tngdsl"));
                assertEquals(5 + recent(""), (int) r.get("90tngdsl"));
            }
        } finally {
            EntityStore.get().save("aef_serviceconfig", config);
        }
    }

    @Test
    public void missingBoundOrContextIsABizError() {
        // Given only a start date, the command prints an error line instead of throwing.
        assertEquals(Collections.singletonList("ERROR: 开始时间或截止时间为空。"), new Host(false).run("skill 2026-01-01"));
        try {
            // pullData itself throws KDBizException when no run context is given.
            new ArchiveRobotApi().pullData(null);
            fail();
        } catch (KDBizException e) {
            assertEquals("SkillRunContext为空", e.getMessage());
        }
    }

    /** Runs `skill` from 60 days back to yesterday, a window that no run of a test writes into. */
    private static Map<String, Integer> skill(Host host) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        Map<String, Integer> figures = new HashMap<>();
        // DateFormat.format accepts a Number as epoch milliseconds, so the long values are
        // formatted directly; 60 * DAY is long arithmetic because DAY is long.
        for (String line : host.run("skill " + f.format(now - 60 * DAY) + " " + f.format(now - DAY))) {
            Matcher m = FIGURE.matcher(line);
            if (m.find()) {
                // A null group 1 means the total=<n> alternative matched.
                figures.put(m.group(1) == null ? "total" : m.group(1), Integer.parseInt(m.group(2)));
            }
        }
        return figures;
    }

    private static int recent(String condition) throws SQLException {
        // The condition is appended to the SQL text, so it must start with " and"; only the time
        // bound is a bound parameter.
        return count("select count(1) from t_aef_archive_log where fexetime > ?" + condition,
                new Timestamp(System.currentTimeMillis() - DAY));
    }

    private static int count(String sql, Object... params) throws SQLException {
        try (Connection c = Database.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // A count query always yields exactly one row, so next() is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
