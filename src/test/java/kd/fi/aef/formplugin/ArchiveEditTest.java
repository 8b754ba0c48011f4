/*
 * Checks the aef_archive form before any run: the defaults on open, the layout and defaults that
 * each scheme brings, the ordering of start and end periods, the org limit taken from a system
 * property, and the period lookup for scheme 5003. Each test opens a fresh form on its own Host,
 * and reset restores user 1001 and clears the limit property so that later tests see the defaults.
 */
package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ArchiveEditTest {
    private Host host = new Host(false);

    @After
    public void reset() {
        RequestContext.get().setUserId(1001L);
        System.clearProperty("fi.aef.archive.archiveorgslimitsize");
    }

    /**
     * Opens a new aef_archive form and returns it, since it becomes the top form.
     */
    private FormView open() {
        host.run("open aef_archive");
        return host.top();
    }

    /**
     * FormView.text renders a field value as text, for example "30106 202602 2026年第2期" for a
     * period.
     */
    private static String text(FormView v, String key) {
        return FormView.text(v.getModel().getValue(key));
    }

    @Test
    public void openingTakesTheRequestOrgAndTheGlSchemeWithThePeriodBeforeTheMainBooksCurrent() {
        FormView v = open();
        assertEquals("5001 FA-GL 凭证归档", text(v, "archiveplan"));
        assertEquals("[100 HQ 总部]", text(v, "orgs"));
        assertEquals("30201 BT01 主账簿", text(v, "booktype"));
        assertEquals("30106 202602 2026年第2期", text(v, "startperiod"));
        // On open the end period equals the start period.
        assertEquals(text(v, "startperiod"), text(v, "endperiod"));
        // The stop button, the count and the depreciation field are all hidden on open.
        assertFalse(v.isVisible("stopexecute") || v.isVisible("allcount") || v.isVisible("fadepreuse"));
        // User 1002 opens with org 101 instead of 100, so the default org depends on the request
        // user.
        RequestContext.get().setUserId(1002L);
        assertEquals("101 EAST 华东公司", text(open(), "org"));
    }

    @Test
    public void eachSchemeTypeBringsItsLayoutAndDefaults() {
        FormView v = open();
        // Scheme 5003 moves the start period to 30105 and hides booktype.
        host.run("set archiveplan 5003");
        assertEquals("30105 202601 2026年第1期", text(v, "startperiod"));
        assertFalse(v.isVisible("booktype"));
        host.run("set archiveplan 5002");
        assertEquals("30501 DU01 会计折旧", text(v, "fadepreuse"));
        assertEquals("30107 202603 2026年第3期", text(v, "endperiod"));
        // Org 102 under scheme 5002 gives the message that its asset book has no data to archive.
        host.run("set orgs 102");
        assertTrue(v.getMessages().contains("该组织资产账簿暂无需要归档的数据。"));
        // Scheme 5004 shows a date range instead of periods, with the start before the end.
        host.run("set archiveplan 5004");
        assertTrue(v.isVisible("daterange") && !v.isVisible("periodtype"));
        assertTrue(text(v, "startdate").compareTo(text(v, "enddate")) < 0);
        // Scheme 5006 clears orgs and starts the range on the first day of a month.
        host.run("set archiveplan 5006");
        assertEquals("[]", text(v, "orgs"));
        assertTrue(text(v, "startdate").endsWith("-01"));
        // Scheme 5005 fills in scene, fiscal year and period, and hides orgs.
        host.run("set archiveplan 5005");
        assertEquals("7101 MRpt 月报", text(v, "bcmscene"));
        assertEquals("7202 FY2026 FY2026", text(v, "bcmfy"));
        assertEquals("[7312 M12 12期]", text(v, "bcmperiod"));
        assertFalse(v.isVisible("orgs"));
    }

    @Test
    public void startAndEndPeriodsStayOrdered() {
        FormView v = open();
        host.run("set startperiod 30103");
        // An end before the start pulls the start down to 30102; a start after the end later
        // pushes the end up to 30105, so the start never passes the end.
        host.run("set endperiod 30102");
        assertEquals("30102 202511 2025年第11期", text(v, "startperiod"));
        host.run("set startperiod 30105");
        assertEquals("30105 202601 2026年第1期", text(v, "endperiod"));
    }

    @Test
    public void choosingMoreOrgsThanTheLimitIsRefused() {
        // The limit of 1 comes from this system property; picking two orgs is refused and only one
        // stays selected.
        System.setProperty("fi.aef.archive.archiveorgslimitsize", "1");
        open();
        List<String> lines = host.run("pick orgs 100 101");
        assertTrue(lines.toString(), lines.contains("ERROR: 所选组织数量不能超过1。"));
        assertEquals(1, ((List<?>) host.top().getModel().getValue("orgs")).size());
    }

    @Test
    public void cashPeriodLookupEndsBeforeTheCurrentPeriodAndSkipsAdjustingOnes() {
        open();
        host.run("set archiveplan 5003");
        List<String> lines = host.run("f7 startperiod");
        // For scheme 5003 the start-period lookup offers 4 periods, and neither 30104 nor 30106 is
        // among them.
        assertTrue(lines.toString(), lines.get(0).endsWith("offers 4:"));
        assertFalse(lines.toString().contains("30104") || lines.toString().contains("30106"));
    }
}
