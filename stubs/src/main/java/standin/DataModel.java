// Stand-in of the platform's form data model: one data object of the form's entity type; setValue
// converts the value through the field's property, prints the change and fires propertyChanged on
// the form's plug-ins. Entry fields are addressed by row (the entry's current row by default).
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
    }

    public void createNewData() {
        data = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                Object rows = ((EntryProp) p).getMeta().get("rows");
                for (int i = 0; rows != null && i < Integer.parseInt(rows.toString()); i++) {
                    data.getDynamicObjectCollection(p.getName()).addNew();
                }
            }
        }
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        return h == null ? null : h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject h = holder(key, row);
        if (h == null) {
            throw new IllegalArgumentException("no row " + row + " for " + key);
        }
        Object old = h.get(key);
        h.set(key, value);
        Object now = h.get(key);
        if (Objects.equals(old, now)) {
            return;
        }
        String entry = entryOf(key);
        int r = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        view.say(key + (entry == null ? "" : "[" + r + "]") + " = " + FormView.text(now));
        IDataEntityProperty p = h.getDataEntityType().getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(h, r, old, now)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /**
     * The entry rows passed in are ignored in this stub, which has an empty body, unlike the
     * platform's model, which updates its entry cache from them.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here, and the one data object with its entry rows
     * always comes back. The platform's model uses the argument to decide whether entry data is
     * loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }
}
