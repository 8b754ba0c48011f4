// Stand-in of the platform API (kd.bos.*) for this project: application info by number, from the demo data entity bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.EntityStore;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        for (DynamicObject app : EntityStore.get().list("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", number)})) {
            return new AppInfo(app.getString("appid"), number);
        }
        return null;
    }
}
