// Stand-in of the platform API (kd.bos.*) for this project: base of the metadata-driven properties;
// convert() turns a value given to DynamicObject.set into the value the property holds.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected Map<String, Object> meta;

    public void init(String name, Map<String, Object> meta) {
        this.name = name;
        this.meta = meta;
        Object a = meta.get("alias");
        this.alias = a == null ? "f" + name : String.valueOf(a);
        Object c = meta.get("caption");
        this.displayName = c == null ? null : new LocaleString(String.valueOf(c));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public Object convert(Object value) {
        return value;
    }

    public Object defaultValue() {
        return null;
    }
}
