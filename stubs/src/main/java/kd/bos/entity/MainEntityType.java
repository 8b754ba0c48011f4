// Stand-in of the platform API (kd.bos.*) for this project: the type of a form, bill or base-data entity, read from metadata/<name>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String appId;
    private String mainOrg;
    private Map<String, Object> meta;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The whole metadata document, for the stand-in's views (controls, plug-ins). */
    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }

    @SuppressWarnings("unchecked")
    public List<String> getPlugins() {
        Object p = meta.get("plugins");
        return p == null ? new ArrayList<>() : (List<String>) p;
    }
}
