// Stand-in of the platform API (kd.bos.*) for this project: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    @Override
    public Object convert(Object value) {
        return value == null ? null : (int) DynamicObject.toLong(value);
    }

    @Override
    public Object defaultValue() {
        return 0;
    }
}
