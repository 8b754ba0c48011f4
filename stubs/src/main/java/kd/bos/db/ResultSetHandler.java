// Stand-in of the platform API (kd.bos.*) for this project: reads the result of a query.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
