/*
 * Runs archive jobs from the aef_archive form through Host commands: choose a scheme and range,
 * click doarchive, confirm with yes, then advance the job with tick. Results are read from output
 * lines, form messages, the archive log table and the opened URLs. The exportvat system property
 * switches a run to export mode and is cleared after each test.
 */
package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.Host;

public class ArchiveEditRunTest {
    private final Host host = new Host(false);

    @After
    public void reset() {
        // Cleared so that the export mode set by one test does not reach the next.
        System.clearProperty("exportvat");
    }

    private List<String> run(String... commands) {
        // Keeps only the output of the last command; the output of earlier commands is dropped,
        // and the result is null when no command is given.
        List<String> lines = null;
        for (String c : commands) {
            lines = host.run(c);
        }
        return lines;
    }

    @Test
    public void oneOrgBillRunCountsTheBillsInTheRangeAndNotesTheTypeWithoutTemplate() {
        // Scheme 5004 over March 2026 counts two bills, and the same tip names the bill type that
        // has no print template.
        List<String> lines = run("open aef_archive", "set archiveplan 5004", "set startdate 2026-03-01", "set enddate 2026-03-31",
                "click doarchive", "yes", "tick");
        assertTrue(lines.toString(), lines.contains("[aef_archive] TIP: 归档成功2张，电子回单没有配置打印模板"));
    }

    @Test
    public void twoOrgFinanceRunShowsProgressThenTheOrgCount() {
        run("open aef_archive", "set orgs 100,101", "set startperiod 30106", "set endperiod 30106", "click doarchive", "yes");
        // While the job runs after confirmation, the stop button is enabled.
        assertTrue(host.top().isEnabled("stopexecute"));
        // In this two-org run the first tick shows one archived org and the second tick shows
        // completion for both.
        assertTrue(run("tick").contains("[aef_archive] label hasarchievecounts = 1"));
        assertTrue(run("tick").contains("[aef_archive] SUCCESS: 本次归档完成2家组织，请查询归档记录核对已归档数据。"));
    }

    @Test
    public void stopBetweenOrgsLeavesTheLaterOrgsUnarchived() throws java.sql.SQLException {
        // Stop is clicked and confirmed after the first tick; the following tick ends the run.
        run("open aef_archive", "set orgs 100,101", "set startperiod 30106", "set endperiod 30106", "click doarchive", "yes", "tick",
                "click stopexecute", "yes", "tick");
        // Reads the newest archive log row by fexetime straight from the database; its fcount must
        // be 2.
        try (java.sql.ResultSet rs = standin.Database.connection().createStatement()
                .executeQuery("select fcount from t_aef_archive_log order by fexetime desc limit 1")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    public void reportSchemeRunArchivesEveryReportOrgAndPeriodOfTheSchemeRange() {
        // The expected count comes from scheme 5005's own range JSON: reports times organisations
        // times 2 for the two periods picked below, so 2 reports and 3 organisations give 12.
        String range = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(5005L, "aef_archivescheme")
                .getDynamicObjectCollection("entryentity").get(0).getString("largesamplejson_tag");
        kd.fi.aef.entity.ArchiveRangeInfo info = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(range,
                kd.fi.aef.entity.ArchiveRangeInfo.class);
        int n = info.getReportEntityIds().size() * com.alibaba.fastjson.JSON.parseArray(info.getOrgJson()).size() * 2;
        // Six ticks are given before checking; after the run doarchive is enabled again.
        run("open aef_archive", "set archiveplan 5005", "set bcmscene 7102", "pick bcmperiod 7303 7306", "click doarchive", "yes",
                "tick", "tick", "tick", "tick", "tick", "tick");
        assertTrue(host.top().getMessages().toString(), host.top().getMessages().contains("归档成功" + n + "张。"));
        assertTrue(host.top().isEnabled("doarchive"));
    }

    @Test
    public void eachArchiveTypeRefusesItsFirstInvalidField() {
        // Scheme 5006 with a range starting on the 5th is refused, because a tax run needs a whole
        // month or a whole quarter.
        run("open aef_archive", "set archiveplan 5006", "set orgs 100", "set startdate 2026-03-05", "set enddate 2026-03-31");
        assertTrue(run("click doarchive", "yes").contains("[aef_archive] TIP: 归档类型为税务时，日期范围必须选择是整月或者整季，请检查日期范围的配置。"));
        // Scheme 5004 is refused for a range that crosses a year end.
        run("set archiveplan 5004", "set startdate 2025-12-01", "set enddate 2026-01-10");
        assertTrue(run("click doarchive", "yes").contains("[aef_archive] TIP: 日期范围不能跨年。"));
        // Scheme 5001 with two orgs is refused because its start and end periods differ.
        run("set archiveplan 5001", "set orgs 100,101", "set startperiod 30105", "set endperiod 30106");
        assertTrue(run("click doarchive", "yes").contains("[aef_archive] TIP: 多选组织，开始期间和结束期间必须一致。"));
        // Scheme 5005 with an empty scene is refused with the tip asking for a scene.
        run("set archiveplan 5005", "set bcmscene \"\"");
        assertTrue(run("click doarchive", "yes").contains("[aef_archive] TIP: 请选择“情景”。"));
    }

    @Test
    public void exportModeOpensTheUrlOfTheRun() {
        // Set before the form opens, and cleared in reset.
        System.setProperty("exportvat", "true");
        run("open aef_archive", "click doarchive", "yes", "tick");
        // Exactly one URL is opened, the export address for this run's task.
        assertEquals(1, host.top().getUrls().size());
        assertTrue(host.top().getUrls().get(0).contains("/archive/export?task="));
    }
}
