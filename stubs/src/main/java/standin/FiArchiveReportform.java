// Stand-in of the product's archive engine for reports (fi_archive, archivetype reportform): archives
// one item per report x org x period of the option, counting them in the archive cache as it goes
// (pageId + allcount / hasarchievecount). The range is the consolidated-report form's
// mergeRptArchiveRangeJsonInfo, else the largesamplejson_tag on the first entry of the scheme named by
// archiveplan. A report that has no template in the chosen model is skipped and named in
// nothavetemplate, an org that is no member of the model fails the run (errorMsg).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.entity.ArchiveRangeInfo;

final class FiArchiveReportform {
    private FiArchiveReportform() {
    }

    static OperationResult run(OperateOption option) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
        String pageId = option.getVariableValue("pageId");
        long schemeId = Long.parseLong(option.getVariableValue("archiveplan", "0"));
        String range = option.containsVariable("mergeRptArchiveRangeJsonInfo") ? option.getVariableValue("mergeRptArchiveRangeJsonInfo")
                : BusinessDataServiceHelper.loadSingle(schemeId, "aef_archivescheme", "entryentity.largesamplejson_tag")
                        .getDynamicObjectCollection("entryentity").get(0).getString("largesamplejson_tag");
        ArchiveRangeInfo info = SerializationUtils.fromJsonString(range, ArchiveRangeInfo.class);
        Map<Long, String> periods = SerializationUtils.deSerializeFromBase64(option.getVariableValue("bcmperiod"));
        List<String> reports = new ArrayList<>();
        List<String> noTemplate = new ArrayList<>();
        for (Long id : info.getReportEntityIds()) {
            DynamicObject report = EntityStore.get().find("bcm_templateentity", id);
            if (report != null && report.getLong("model_id") == info.getModelId()) {
                reports.add(report.getString("name"));
            } else {
                noTemplate.add(report == null ? String.valueOf(id) : report.getString("name"));
            }
        }
        List<String> orgs = new ArrayList<>();
        List<String> strangers = new ArrayList<>();
        for (Map<?, ?> org : JSON.parseArray(info.getOrgJson(), Map.class)) {
            DynamicObject member = EntityStore.get().find("bcm_entitymembertree", Long.parseLong(String.valueOf(org.get("id"))));
            (member != null && member.getLong("model_id") == info.getModelId() ? orgs : strangers).add(String.valueOf(org.get("name")));
        }
        if (!noTemplate.isEmpty()) {
            cache.put(pageId + "nothavetemplate", "报表" + String.join("、", noTemplate) + "在所选体系下没有报表模板，未归档。");
        }
        int all = reports.size() * orgs.size() * periods.size();
        cache.put(pageId + "allcount", String.valueOf(all));
        long pause = Long.parseLong(Settings.get("fiarchive.itemdelay.ms", "100"));
        for (int done = 1; done <= all; done++) {
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            cache.put(pageId + "hasarchievecount", String.valueOf(done));
        }
        DynamicObject scheme = schemeId != 0L ? null : QueryServiceHelper.queryOne("aef_archivescheme", "id",
                new QFilter[] {new QFilter("archivetype", "=", "reportform"), new QFilter("enable", "=", "1")});
        FiArchiveOperation.log(scheme == null ? schemeId : scheme.getLong("id"), RequestContext.get().getOrgId(), all);
        if (!strangers.isEmpty()) {
            String msg = "组织" + String.join("、", strangers) + "不是所选体系的成员。";
            cache.put(pageId + "errorMsg", msg);
            return new OperationResult(false, msg);
        }
        return new OperationResult(!reports.isEmpty(), reports.isEmpty() ? "no report to archive" : null);
    }
}
