// Stand-in of the product's archive engine (operation fi_archive on aef_archive), which no package
// can stand for: it counts the items that the option selects from the demo data, writes the progress
// keys that the plug-ins read into the archive cache and one t_aef_archive_log row per run.
package standin;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FiArchiveOperation {
    private FiArchiveOperation() {
    }

    public static OperationResult run(String entity, DynamicObject[] data, OperateOption option) {
        if ("reportform".equals(option.getVariableValue("archivetype"))) {
            return FiArchiveReportform.run(option);
        }
        return new OperationResult(false, "fi_archive is not available");
    }

    /** Writes the log row of one run; ftype '1' marks a run sent to an archive system (upload way 3, 5 or 6). */
    public static void log(long schemeId, long orgId, int count) {
        DynamicObject config = QueryServiceHelper.queryOne("aef_serviceconfig", "uploadway", null);
        String uploadway = config == null ? "" : config.getString("uploadway");
        String ftype = "3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway) ? "1" : "0";
        Database.execute("insert into t_aef_archive_log (fschemeid, forgid, fexetime, ftype, fcount) values (?, ?, ?, ?, ?)",
                schemeId, orgId, new Date(), ftype, count);
    }
}
