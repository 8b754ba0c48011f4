// Stand-in of the platform API (kd.bos.*) for this project: loads whole data objects from the entity store and creates new ones.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.EntityStore;
import standin.Metadata;
import standin.Query;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    /**
     * The select argument is ignored, so whole data objects come back, while the platform loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Query.load(entity, filters, orderBy, -1);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = Query.load(entity, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.get().find(entity, DynamicObject.toLong(pk));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.entityType(entity));
    }
}
