// Stand-in of the platform API (kd.bos.*) for this project: a combo field; its items (value to caption) come from the metadata.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends TextProp {
    @SuppressWarnings("unchecked")
    public Map<String, Object> getItems() {
        Object items = meta.get("items");
        return items == null ? new LinkedHashMap<>() : (Map<String, Object>) items;
    }

    public String getItemByName(String value) {
        Object caption = getItems().get(value);
        return caption == null ? null : caption.toString();
    }
}
