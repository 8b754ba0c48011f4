// Stand-in of the platform's database: an in-memory H2 database (setting db.url). At first use it
// runs the project's schema (schema/aef_tables.sql), copies the archive schemes of the entity store
// into t_aef_archivescheme and adds the demo archive-log rows of data/aef_archive_log.rows.json,
// dated relative to now.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Database {
    private static boolean ready;

    private Database() {
    }

    public static synchronized Connection connection() throws SQLException {
        Connection c = DriverManager.getConnection(Settings.get("db.url", "jdbc:h2:mem:fi;DB_CLOSE_DELAY=-1"));
        if (!ready) {
            ready = true;
            init(c);
        }
        return c;
    }

    public static Object jdbcValue(Object v) {
        return v instanceof Date && !(v instanceof java.sql.Date || v instanceof Timestamp)
                ? new Timestamp(((Date) v).getTime()) : v;
    }

    public static void execute(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void init(Connection c) throws SQLException {
        String schema = Metadata.text("schema/aef_tables.sql");
        try (Statement st = c.createStatement()) {
            for (String stmt : schema.split(";")) {
                if (!stmt.trim().isEmpty()) {
                    st.execute(stmt);
                }
            }
        }
        for (DynamicObject s : EntityStore.get().all("aef_archivescheme")) {
            try (PreparedStatement ps = c.prepareStatement(
                    "insert into t_aef_archivescheme (fid, fnumber, fname, farchivetype, fenable) values (?, ?, ?, ?, ?)")) {
                ps.setLong(1, s.getLong("id"));
                ps.setString(2, s.getString("number"));
                ps.setString(3, s.getString("name"));
                ps.setString(4, s.getString("archivetype"));
                ps.setString(5, s.getString("enable"));
                ps.executeUpdate();
            }
        }
        if (Database.class.getClassLoader().getResource("data/aef_archive_log.rows.json") != null) {
            long now = System.currentTimeMillis();
            for (Object raw : (List<?>) Metadata.parse("data/aef_archive_log.rows.json")) {
                Map<?, ?> row = (Map<?, ?>) raw;
                long daysAgo = Long.parseLong(String.valueOf(row.get("daysAgo")));
                try (PreparedStatement ps = c.prepareStatement(
                        "insert into t_aef_archive_log (fschemeid, forgid, fexetime, ftype, fcount) values (?, ?, ?, ?, ?)")) {
                    ps.setLong(1, Long.parseLong(String.valueOf(row.get("schemeid"))));
                    ps.setLong(2, Long.parseLong(String.valueOf(row.get("orgid"))));
                    ps.setTimestamp(3, new Timestamp(now - daysAgo * 86_400_000L));
                    ps.setString(4, String.valueOf(row.get("ftype")));
                    ps.setInt(5, Integer.parseInt(String.valueOf(row.get("count"))));
                    ps.executeUpdate();
                }
            }
        }
    }
}
