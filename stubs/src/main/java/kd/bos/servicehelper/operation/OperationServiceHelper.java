// Stand-in of the platform API (kd.bos.*) for this project: runs an operation on data objects: save stores them; fi_archive is the archive engine's
// stand-in (standin.FiArchiveOperation).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.EntityStore;
import standin.FiArchiveOperation;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] data, OperateOption option) {
        switch (operation) {
            case "save":
                for (DynamicObject o : data) {
                    EntityStore.get().save(entity, o);
                }
                return new OperationResult(true, null);
            case "fi_archive":
                return FiArchiveOperation.run(entity, data, option);
            default:
                return new OperationResult(false, "no such operation: " + operation);
        }
    }
}
