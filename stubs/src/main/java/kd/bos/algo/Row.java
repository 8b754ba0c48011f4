// Stand-in of the platform API (kd.bos.*) for this project: one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);
}
