// Stand-in of the platform API (kd.bos.*) for this project: a check box field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    @Override
    public Object defaultValue() {
        return Boolean.FALSE;
    }
}
