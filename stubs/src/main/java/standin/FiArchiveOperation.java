// Stand-in of the product's archive engine (operation fi_archive on aef_archive), which no package
// can stand for: it counts the items that the option selects from the demo data, writes the progress
// keys that the plug-ins read into the archive cache and one t_aef_archive_log row per run. Between
// the orgs of a multi-org run it waits for the next console tick (step), so a stop can come between.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.BizParamUtils;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.SysParamConfig;

public final class FiArchiveOperation {
    private static final Object LOCK = new Object();
    private static int serial;
    private static int parkedAt;
    private static int seenAt;
    /** Report runs go on by themselves; a tick does not wait for them. */
    private static final AtomicInteger reportRuns = new AtomicInteger();

    private FiArchiveOperation() {
    }

    public static OperationResult run(String entity, DynamicObject[] data, OperateOption option) {
        String archivetype = option.getVariableValue("archivetype");
        if ("reportform".equals(archivetype)) {
            reportRuns.incrementAndGet();
            try {
                return FiArchiveReportform.run(option);
            } finally {
                reportRuns.decrementAndGet();
            }
        }
        return runItems(archivetype, option);
    }

    /** bill, finance and tax runs: per org the items of the scheme's bill types that the option selects. */
    private static OperationResult runItems(String archivetype, OperateOption option) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
        String pageId = option.getVariableValue("pageId");
        long schemeId = Long.parseLong(option.getVariableValue("archiveplan"));
        Set<Long> orgs = SerializationUtils.deSerializeFromBase64(option.getVariableValue("orgs"));
        boolean plural = orgs.size() > 1;
        List<String> noTemplate = new ArrayList<>();
        List<String> billTypes = new ArrayList<>();
        for (DynamicObject e : QueryServiceHelper.query("aef_archivescheme", "entryentity.billtype.number billtype,entryentity.billtype.name billname,entryentity.printtemplate printtemplate",
                new QFilter[] {new QFilter("id", "=", schemeId)})) {
            if (e.getString("printtemplate") == null || e.getString("printtemplate").isEmpty()) {
                noTemplate.add(e.getString("billname"));
            } else {
                billTypes.add(e.getString("billtype"));
            }
        }
        if (!noTemplate.isEmpty()) {
            cache.put(pageId + "nothavetemplate", String.join("、", noTemplate) + "没有配置打印模板");
        }
        if (plural) {
            cache.put(pageId + "allcounts", String.valueOf(orgs.size()));
        }
        Map<String, String> orgFields = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(new HashSet<>(billTypes));
        for (String billType : billTypes) {
            orgFields.computeIfAbsent(billType, b -> Metadata.entityType(b).getMainOrg());
        }
        int count = 0;
        int doneOrgs = 0;
        for (Long org : orgs) {
            if (doneOrgs > 0) {
                pause();
                if ("true".equals(cache.get(pageId + "stop"))) {
                    break;
                }
            }
            List<DynamicObject> items = new ArrayList<>();
            for (String billType : billTypes) {
                items.addAll(items(billType, orgFields.get(billType), archivetype, org, option));
            }
            if (!plural) {
                cache.put(pageId + "allcount", String.valueOf(items.size()));
            }
            for (int i = 0; i < items.size(); i++) {
                count++;
                if (!plural) {
                    cache.put(pageId + "hasarchievecount", String.valueOf(i + 1));
                }
            }
            doneOrgs++;
            if (plural) {
                cache.put(pageId + "hasarchievecounts", String.valueOf(doneOrgs));
            }
        }
        if (SysParamConfig.getBoolean("exportvat", false) && count > 0) {
            cache.put(pageId + "exporturl", "http://127.0.0.1:" + Settings.get("archiveserver.port", "") + "/archive/export?task=" + pageId);
        }
        log(schemeId, Long.parseLong(option.getVariableValue("org")), count);
        return new OperationResult(true, null);
    }

    /** Rows of one bill type for an org: by date range for bill and tax runs, by period range for finance runs. */
    private static List<DynamicObject> items(String billType, String orgField, String archivetype, long org, OperateOption option) {
        List<DynamicObject> result = new ArrayList<>();
        if ("finance".equals(archivetype)) {
            QFilter[] filters = {new QFilter(orgField, "=", org),
                new QFilter("period.id", ">=", Long.parseLong(option.getVariableValue("startperiod"))),
                new QFilter("period.id", "<=", Long.parseLong(option.getVariableValue("endperiod")))};
            result.addAll(QueryServiceHelper.query(billType, "id", filters));
        } else {
            String start = option.getVariableValue("startdate");
            String end = option.getVariableValue("enddate");
            for (DynamicObject row : QueryServiceHelper.query(billType, "id,bizdate", new QFilter[] {new QFilter(orgField, "=", org)})) {
                String day = DateUtil.format((Date) row.get("bizdate"), "yyyy-MM-dd");
                if (day.compareTo(start) >= 0 && day.compareTo(end) <= 0) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** The run waits here until a console tick that comes after the tick that saw it waiting. */
    private static void pause() {
        synchronized (LOCK) {
            int me = ++serial;
            parkedAt = me;
            LOCK.notifyAll();
            while (parkedAt == me) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Called by each console tick: waits until the run waits or the pool is done; a run seen waiting by an earlier tick goes on. */
    public static void step() {
        synchronized (LOCK) {
            awaitParkedOrIdle();
            if (parkedAt != 0 && seenAt == parkedAt) {
                parkedAt = 0;
                LOCK.notifyAll();
                awaitParkedOrIdle();
            }
            seenAt = parkedAt;
        }
    }

    private static void awaitParkedOrIdle() {
        long end = System.currentTimeMillis() + 5000;
        while (parkedAt == 0 && ThreadPools.busy() && reportRuns.get() == 0 && System.currentTimeMillis() < end) {
            try {
                LOCK.wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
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
