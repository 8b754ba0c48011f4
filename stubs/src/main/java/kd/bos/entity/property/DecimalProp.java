// Stand-in of the platform API (kd.bos.*) for this project: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    @Override
    public Object convert(Object value) {
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    @Override
    public Object defaultValue() {
        return BigDecimal.ZERO;
    }
}
