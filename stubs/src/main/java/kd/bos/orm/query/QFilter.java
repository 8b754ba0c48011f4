// Stand-in of the platform API (kd.bos.*) for this project: a query condition, evaluated for real
// against data objects: = != <> < > <= >= in, not in, like, dotted paths (org.id), base-data fields
// compared by id, field-to-field conditions from QFilter.of("a.id > b.id"), and and/or nesting.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * This stub tests filters in memory against data objects, whereas the platform's QFilter becomes a
 * condition of a database query.
 */
public class QFilter implements Serializable {
    private static final Pattern EXPR = Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.+?)\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean fieldValue;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean fieldValue) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.fieldValue = fieldValue;
    }

    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expression);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        if (right.startsWith("'")) {
            return new QFilter(m.group(1), m.group(2), right.substring(1, right.length() - 1));
        }
        if (right.matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(m.group(1), m.group(2), new BigDecimal(right));
        }
        return new QFilter(m.group(1), m.group(2), right, true);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public static boolean matchAll(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject o) {
        boolean result = testSelf(o);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(o);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject o) {
        List<Object> lefts = new ArrayList<>();
        collect(o, property, lefts);
        if (lefts.isEmpty()) {
            lefts.add(null);
        }
        Object right = value;
        if (fieldValue) {
            List<Object> rights = new ArrayList<>();
            collect(o, (String) value, rights);
            right = rights.isEmpty() ? null : rights.get(0);
        }
        for (Object left : lefts) {
            if (compare(left, right)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object o, String path, List<Object> out) {
        if (o instanceof Collection) {
            for (Object row : (Collection<?>) o) {
                collect(row, path, out);
            }
            return;
        }
        if (!(o instanceof DynamicObject)) {
            return;
        }
        DynamicObject d = (DynamicObject) o;
        int dot = path.indexOf('.');
        if (dot > 0 && !d.getValues().containsKey(path)) {
            collect(d.get(path.substring(0, dot)), path.substring(dot + 1), out);
        } else {
            Object v = d.get(path);
            if (v instanceof Collection) {
                out.addAll((Collection<?>) v);
            } else {
                out.add(v);
            }
        }
    }

    private boolean compare(Object left, Object right) {
        switch (cp) {
            case "=": return same(left, right);
            case "!=":
            case "<>": return !same(left, right);
            case "in": return in(left, right);
            case "not in": return !in(left, right);
            case "like": return left != null && norm(left).matches(norm(right).replace("%", ".*").replace("_", "."));
            case "is null": return left == null || "".equals(norm(left));
            case "is not null": return left != null && !"".equals(norm(left));
            default:
                if (left == null || right == null) {
                    return false;
                }
                int c = order(left, right);
                switch (cp) {
                    case ">": return c > 0;
                    case "<": return c < 0;
                    case ">=": return c >= 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("unsupported operator: " + cp);
                }
        }
    }

    private static boolean in(Object left, Object right) {
        Collection<?> items = right instanceof Object[] ? Arrays.asList((Object[]) right)
                : right instanceof Collection ? (Collection<?>) right : Arrays.asList(right);
        for (Object item : items) {
            if (same(left, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        return norm(a).equals(norm(b));
    }

    private static String norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        String s = v.toString();
        if ("true".equalsIgnoreCase(s)) {
            return "1";
        }
        if ("false".equalsIgnoreCase(s)) {
            return "0";
        }
        if (v instanceof Number || s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        }
        return s;
    }

    private static int order(Object a, Object b) {
        String x = norm(a);
        String y = norm(b);
        if (x.matches("-?\\d+(\\.\\d+)?") && y.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        }
        return x.compareTo(y);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
