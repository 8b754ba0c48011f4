// Stand-in of the platform's query engine: selects fields ("org.id orgid", "org") from the entity
// store rows that pass the filters, flattens base data to ids and entry rows to one row each, and
// sorts ("number desc, id") and limits where asked.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory EntityStore rather than from a database, so filtering,
 * sorting and limiting happen on Java lists and only the select forms handled here are understood.
 */
public final class Query {
    private Query() {
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = EntityStore.get().list(entity, filters);
        sort(rows, orderBy);
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject src : load(entity, filters, orderBy, -1)) {
            for (DynamicObject row : flatten(src, select)) {
                if (top < 0 || out.size() < top) {
                    out.add(row);
                }
            }
        }
        return out;
    }

    private static List<DynamicObject> flatten(DynamicObject src, String select) {
        String[] items = select.split(",");
        String entry = null;
        for (String item : items) {
            String path = item.trim().split("\\s+")[0];
            int dot = path.indexOf('.');
            if (dot > 0 && src.get(path.substring(0, dot)) instanceof Collection) {
                entry = path.substring(0, dot);
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        Collection<?> entryRows = entry == null ? null : (Collection<?>) src.get(entry);
        if (entryRows == null) {
            out.add(pick(src, null, null, items));
        } else {
            for (Object entryRow : entryRows) {
                out.add(pick(src, entry, (DynamicObject) entryRow, items));
            }
            if (entryRows.isEmpty()) {
                out.add(pick(src, entry, null, items));
            }
        }
        return out;
    }

    private static DynamicObject pick(DynamicObject src, String entry, DynamicObject entryRow, String[] items) {
        DynamicObject row = new DynamicObject(null);
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            String key = parts.length > 2 ? parts[2] : parts.length > 1 ? parts[1] : path;
            Object v;
            if (entry != null && path.startsWith(entry + ".")) {
                v = entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1));
            } else {
                v = src.get(path);
            }
            row.set(key, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return row;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static DataSet dataSet(DynamicObjectCollection rows) {
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject o = it.next();
                return new Row() {
                    @Override
                    public Object get(String field) {
                        return o.get(field);
                    }

                    @Override
                    public Long getLong(String field) {
                        return o.get(field) == null ? null : o.getLong(field);
                    }

                    @Override
                    public String getString(String field) {
                        return o.getString(field);
                    }
                };
            }

            // Closing does nothing in this stub, unlike the platform's DataSet, where close
            // releases the resources the query engine holds for the result.
            @Override
            public void close() {
            }
        };
    }
}
