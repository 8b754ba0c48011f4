// Stand-in of the platform API (kd.bos.*) for this project: a base-data field; an id set on it is turned into the referenced object of the entity store.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.EntityStore;

public class BasedataProp extends DynamicProperty {
    public String getBaseEntityId() {
        return String.valueOf(meta.get("ref"));
    }

    public String getDisplayProp() {
        Object p = meta.get("displayProp");
        return p == null ? "name" : p.toString();
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (DynamicObject.toLong(value) == 0L) {
            return null;
        }
        return EntityStore.get().find(getBaseEntityId(), DynamicObject.toLong(value));
    }
}
