// Stand-in of the platform API (kd.bos.*) for this project: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
