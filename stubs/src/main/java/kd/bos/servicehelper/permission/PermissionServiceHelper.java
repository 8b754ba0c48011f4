// Stand-in of the platform API (kd.bos.*) for this project: permissions from the demo data entity perm_userperm (per user: all orgs or a list of
// orgs, and the permission items held).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.EntityStore;

public class PermissionServiceHelper {
    private static DynamicObject perm(long userId) {
        List<DynamicObject> rows = EntityStore.get().list("perm_userperm", new QFilter("user", "=", userId).toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The appId and entity arguments are ignored, so a permission item listed in perm_userperm
     * counts for every app and entity, unlike the platform, which checks each item per app and
     * entity.
     */
    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItem) {
        DynamicObject p = perm(userId);
        return p != null && Arrays.asList(p.getString("permitems").split(",")).contains(permItem);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        DynamicObject p = perm(userId);
        List<Long> orgs = new ArrayList<>();
        if (p != null) {
            p.getDynamicObjectCollection("orgs").forEach(row -> orgs.add(row.getLong("fbasedataid_id")));
        }
        return new HasPermOrgResult(p != null && p.getBoolean("allorg"), orgs);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeDisabled) {
        return getUserHasPermOrgs(userId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity, String permItem) {
        if (!hasSpecificPerm(userId, appId, entity, permItem)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        HasPermOrgResult r = getUserHasPermOrgs(userId);
        if (!r.hasAllOrgPerm()) {
            return r;
        }
        List<Long> all = new ArrayList<>();
        EntityStore.get().all("bos_org").forEach(o -> all.add(o.getLong("id")));
        return new HasPermOrgResult(true, all);
    }
}
