// Stand-in of the platform API (kd.bos.*) for this project: a metadata-driven data object.
// Values are kept by property name (case-insensitive); get() follows dotted paths (org.id) and the
// <field>_id form of base-data fields; set() lets the property convert ids into referenced objects.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                Object d = ((DynamicProperty) p).defaultValue();
                if (d instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) d).setParent(this);
                }
                values.put(p.getName(), d);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.toLowerCase().endsWith("_id")) {
            String field = name.substring(0, name.length() - 3);
            Object ref = get(field);
            if (ref == null && type != null && type.getProperty(field) instanceof kd.bos.entity.property.BasedataProp) {
                return 0L; // an empty base-data field gives the id 0
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p != null) {
            value = ((DynamicProperty) p).convert(value);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
            }
            name = p.getName();
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v == null || v.toString().trim().isEmpty() || v instanceof Collection) {
            return 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    /** A copy whose collections are copied too; referenced base data stays shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    dst.add(row.copy());
                }
                v = dst;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        Object number = values.get("number");
        Object name = values.get("name");
        return "{id=" + getPkValue() + (number == null ? "" : ", number=" + number)
                + (name == null ? "" : ", name=" + name) + "}";
    }
}
