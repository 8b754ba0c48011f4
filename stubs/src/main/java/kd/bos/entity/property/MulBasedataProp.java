// Stand-in of the platform API (kd.bos.*) for this project: a multi base-data field; its value is a collection of rows holding fbasedataid.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private DynamicObjectType rowType;

    public String getBaseEntityId() {
        return String.valueOf(meta.get("ref"));
    }

    public DynamicObjectType getRowType() {
        if (rowType == null) {
            rowType = new DynamicObjectType(name);
            BasedataProp p = new BasedataProp();
            p.init("fbasedataid", meta);
            rowType.getProperties().add(p);
        }
        return rowType;
    }

    @Override
    public Object defaultValue() {
        return new DynamicObjectCollection(getRowType(), null);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).getDynamicObjectType() == getRowType()) {
            return value;
        }
        Collection<?> items;
        if (value == null || "".equals(value)) {
            items = Collections.emptyList();
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else {
            items = Collections.singletonList(value);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getRowType(), null);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            DynamicObject row = new DynamicObject(getRowType());
            row.set("fbasedataid", item);
            if (row.get("fbasedataid") != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
