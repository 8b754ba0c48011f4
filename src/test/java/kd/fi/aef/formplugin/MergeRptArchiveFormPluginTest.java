/*
 * Drives the merged-report archive form aef_mergerptarchive through Host, one command per run
 * call, and checks the lines it prints, each prefixed with the form key. filled builds a complete
 * form: model, two orgs, reports, unit, currency, scene and fiscal year. Each test then changes
 * one part, and archive confirms the run and ticks the progress bar until it stops. The tests
 * cover a full run's count, a report with no template in the model, a missing input, a user
 * without the permission and the period lookup. The user id lives in the thread's RequestContext,
 * so it is reset after each test.
 */
package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import standin.Host;

public class MergeRptArchiveFormPluginTest {
    /**
     * Every printed line starts with this prefix, trailing space included, and the assertions
     * match whole lines.
     */
    private static final String FORM = "[aef_mergerptarchive] ";

    @After
    public void backToUser1001() {
        // userWithoutThePermissionItemIsRefused switches to user 1003, and RequestContext is kept
        // per thread, so without this reset later tests on the same thread would run as that user.
        RequestContext.get().setUserId(1001L);
    }

    /** Model 7001 with orgs E01 and E02 and the given reports; scene QRpt, FY2026. */
    private static Host filled(String reports) {
        Host host = new Host(false);
        host.run("open aef_mergerptarchive");
        host.run("set model 7001");
        // The org field is filled through its picker, so it must be opened before pick member
        // chooses the two orgs and btnok returns them.
        host.run("click org");
        host.run("pick member 7011 7012");
        host.run("click btnok");
        host.run("set reportform " + reports);
        host.run("set amountunit 1");
        host.run("set currency 7041");
        host.run("set bcmscene 7102");
        host.run("set bcmfy 7202");
        return host;
    }

    /** Answers yes to the archive confirm, then ticks until the bar stops; returns every printed line. */
    private static List<String> archive(Host host) {
        host.run("click doarchive");
        List<String> lines = new ArrayList<>(host.run("yes"));
        // Stops at the line that reports the bar stopped, or after 40 ticks; if the bar never
        // stops, the caller's assertions fail and print every collected line.
        for (int i = 0; i < 40 && !lines.contains(FORM + "progress progressbarap stopped"); i++) {
            lines.addAll(host.run("tick"));
        }
        return lines;
    }

    @Test
    public void fullRunArchivesEveryReportOrgAndPeriod() {
        Host host = filled("7031,7032");
        host.run("pick bcmperiod 7303 7306 7309");
        List<String> lines = archive(host);
        // The count is reports × orgs × periods: 2 × 2 × 3 = 12.
        assertTrue(lines.toString(), lines.contains(FORM + "label allcount = 12"));
        assertTrue(lines.toString(), lines.contains(FORM + "SUCCESS: 归档成功12张。"));
        // Once the run ends, the archive button is enabled again and the count label is hidden.
        assertTrue(host.top().isEnabled("doarchive") && !host.top().isVisible("allcount"));
    }

    @Test
    public void reportWithoutTemplateInTheModelIsNamedAfterTheCount() {
        Host host = filled("7031,7033");
        host.run("set bcmperiod 7303");
        List<String> lines = archive(host);
        // The report without a template is skipped, not fatal: the other report gives 1 × 2 orgs ×
        // 1 period = 2 archived, and the tip names the skipped one.
        assertTrue(lines.toString(),
                lines.contains(FORM + "TIP: 归档成功2张，报表现金流量表在所选体系下没有报表模板，未归档。"));
    }

    @Test
    public void firstMissingInputStopsTheRun() {
        Host host = filled("7031");
        // Currency and fiscal year are both cleared, yet the last line names only the currency, so
        // the check stops at the first missing field it meets.
        host.run("set currency null");
        host.run("set bcmfy null");
        host.run("click doarchive");
        List<String> lines = host.run("yes");
        assertEquals(lines.toString(), FORM + "TIP: 请选择“币别”。", lines.get(lines.size() - 1));
        // A refused run leaves the button enabled and the archived-count label hidden.
        assertTrue(host.top().isEnabled("doarchive") && !host.top().isVisible("hasarchievecount"));
    }

    @Test
    public void userWithoutThePermissionItemIsRefused() {
        Host host = filled("7031");
        host.run("user 1003");
        // The refusal comes on the click itself, before any confirm, which is why no confirm is
        // pending afterwards.
        List<String> lines = host.run("click doarchive");
        assertTrue(lines.toString(), lines.contains(FORM + "TIP: 您没有会计档案归档的归档操作权限。"));
        assertEquals(null, host.top().getPendingConfirm());
    }

    @Test
    public void periodLookupOffersOnlyTheScenesPeriods() {
        Host host = filled("7031");
        List<String> lines = host.run("f7 bcmperiod");
        // The scene set in filled offers four periods, including 7312 and leaving out 7301.
        assertTrue(lines.toString(), lines.contains(FORM + "f7 bcmperiod offers 4:"));
        assertTrue(lines.contains(FORM + "  7312 M12 12期") && !lines.toString().contains("7301"));
        host.run("set bcmscene 7101");
        // Scene 7101 offers twelve periods, so the lookup follows the chosen scene.
        assertTrue(host.run("f7 bcmperiod").contains(FORM + "f7 bcmperiod offers 12:"));
        host.run("set model 7002");
        // After the model changes to 7002, the lookup offers nothing and asks for a scene first.
        assertTrue(host.run("f7 bcmperiod").contains(FORM + "TIP: 请先选择“情景”。"));
    }
}
