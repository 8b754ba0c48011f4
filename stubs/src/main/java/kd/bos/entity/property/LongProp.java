// Stand-in of the platform API (kd.bos.*) for this project: a whole-number field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    @Override
    public Object convert(Object value) {
        return value == null ? null : DynamicObject.toLong(value);
    }

    @Override
    public Object defaultValue() {
        return 0L;
    }
}
