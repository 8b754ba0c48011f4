// Stand-in of the platform's data store: the rows of each entity, loaded on first use from
// data/<entity>.json (a JSON array of objects; base-data fields hold the referenced id, "${key}"
// stands for the setting key), kept in
// memory and shared by every thread. Saving stores a copy of the object.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final EntityStore INSTANCE = new EntityStore();
    private final Map<String, List<DynamicObject>> tables = new HashMap<>();
    private long nextId = 900000L;

    public static EntityStore get() {
        return INSTANCE;
    }

    public synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = tables.get(entity);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(entity, rows);
            String resource = "data/" + entity + ".json";
            if (EntityStore.class.getClassLoader().getResource(resource) != null) {
                DynamicObjectType type = Metadata.entityType(entity);
                for (Object raw : (List<?>) Metadata.parse(resource)) {
                    rows.add(build(type, (Map<?, ?>) raw));
                }
            }
        }
        return rows;
    }

    private DynamicObject build(DynamicObjectType type, Map<?, ?> raw) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            String key = String.valueOf(e.getKey());
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof EntryProp && e.getValue() instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object row : (List<?>) e.getValue()) {
                    rows.add(build(((EntryProp) p).getItemType(), (Map<?, ?>) row));
                }
            } else if (e.getValue() instanceof String && ((String) e.getValue()).startsWith("${")) {
                String setting = (String) e.getValue();
                o.set(key, Settings.get(setting.substring(2, setting.length() - 1), null));
            } else {
                o.set(key, e.getValue());
            }
        }
        return o;
    }

    public synchronized DynamicObject find(String entity, long id) {
        for (DynamicObject o : all(entity)) {
            if (o.getLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    public synchronized List<DynamicObject> list(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            if (QFilter.matchAll(o, filters)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Stores a copy of the object under its id, giving it a new id first when it has none. */
    public synchronized long save(String entity, DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", nextId++);
        }
        List<DynamicObject> rows = all(entity);
        rows.removeIf(o -> o.getLong("id") == obj.getLong("id"));
        rows.add(obj.copy());
        return obj.getLong("id");
    }

    public synchronized void delete(String entity, long id) {
        all(entity).removeIf(o -> o.getLong("id") == id);
    }
}
