// Stand-in of the platform API (kd.bos.*) for this project: runs SQL on the stand-in database (standin.Database, in-memory H2).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import standin.Database;

public class DB {
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try (Connection c = Database.connection();
             PreparedStatement ps = c.prepareStatement(sql.getSql())) {
            List<Object> params = sql.getParams();
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, Database.jdbcValue(params.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
