// Stand-in of the product's archive engine (operation fi_archive on aef_archive), which no package
// can stand for. Placeholder until the archive issues fill it in.
package standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class FiArchiveOperation {
    private FiArchiveOperation() {
    }

    public static OperationResult run(String entity, DynamicObject[] data, OperateOption option) {
        return new OperationResult(false, "fi_archive is not available");
    }
}
