// Stand-in of the platform API (kd.bos.*) for this project: a data object from the JSON of its values.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    public static Object deSerializerFromString(String json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
            o.set(e.getKey(), e.getValue());
        }
        return o;
    }
}
