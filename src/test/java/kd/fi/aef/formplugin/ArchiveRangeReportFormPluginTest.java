/*
 * Drives aef_archiverangereport. After a model is chosen, the org members come from a picker and
 * the reports, currency and amount unit are set on the form. OK returns a map with the summary
 * text under archiverangereport and a JSON string under largesamplejson_tag. Reopening with that
 * JSON and enable_archiverange_rpt refills every field and locks model and OK. Other cases cover
 * the missing-field tip, the clearing on a model change, and lookups limited to the chosen model.
 */
package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ArchiveRangeReportFormPluginTest {

    /**
     * Opens the form on a new Host and sets the model; callers keep working on the returned host.
     */
    private static Host pickModel(long modelId) {
        Host host = new Host(false);
        host.run("open aef_archiverangereport");
        host.run("set model " + modelId);
        return host;
    }

    @Test
    public void fullPickReturnsTheRangeAndReopeningRestoresIt() {
        Host host = pickModel(7001);
        // click org opens the member picker; its OK writes the names of the chosen members, joined
        // by "；", into org.
        host.run("click org");
        host.run("pick member 7011 7013");
        host.run("click btnok");
        host.run("pick reportform 7031 7032");
        host.run("pick currency 7042");
        host.run("set amountunit 3");
        host.run("click btnok");
        @SuppressWarnings("unchecked")
        Map<String, String> range = (Map<String, String>) host.root().returnedData.get(0);
        assertEquals("（1）体系【合并体系一】 （2）组织【集团；子公司B】 （3）报表 资产负债表；利润表（4）金额单位【万元】 （5）币种【美元】",
                range.get("archiverangereport"));

        // Fed back as a form parameter, the returned JSON must rebuild the same selection.
        host.run("open aef_archiverangereport largesamplejson_tag=" + range.get("largesamplejson_tag")
                + " enable_archiverange_rpt:=true");
        FormView form = host.top();
        assertEquals("集团；子公司B", form.getModel().getValue("org"));
        assertEquals("[7031 BS 资产负债表; 7032 PL 利润表]", FormView.text(form.getModel().getValue("reportform")));
        // amountunit comes back as the string "3", and currency as an object with id 7042.
        assertEquals("3", form.getModel().getValue("amountunit"));
        assertEquals(7042L, ((DynamicObject) form.getModel().getValue("currency")).getLong("id"));
        // A form reopened from saved JSON leaves model and OK disabled.
        assertTrue(!form.isEnabled("model") && !form.isEnabled("btnok"));
    }

    @Test
    public void okNamesEveryMissingFieldAndStaysOpen() {
        Host host = pickModel(7001);
        host.run("set org 集团");
        host.run("set reportform 7031");
        List<String> lines = host.run("click btnok");
        // Both missing fields are named in one tip, and the form stays open.
        assertTrue(lines.toString(), lines.contains("[aef_archiverangereport] TIP: 请选择“金额单位，币别”。"));
        assertEquals("aef_archiverangereport", host.top().getFormShowParameter().getFormId());
    }

    @Test
    public void newModelClearsDependentsAndPickerReturnsDecideOrg() {
        Host host = pickModel(7001);
        host.run("click org");
        host.run("pick member 7012");
        host.run("click btnok");
        host.run("click org");
        // Closing the picker without OK keeps the org chosen before.
        host.run("close");
        assertEquals("子公司A", host.top().getModel().getValue("org"));
        host.run("click org");
        // Confirming the picker with no member clears orgjson to an empty string.
        host.run("set member \"\"");
        host.run("click btnok");
        assertEquals("", host.top().getModel().getValue("orgjson"));
        host.run("set org 集团");
        host.run("set reportform 7031");
        host.run("set currency 7041");
        // Changing the model clears org, orgjson, reportform and currency.
        host.run("set model 7002");
        FormView form = host.top();
        assertEquals("", form.getModel().getValue("org"));
        assertEquals("", form.getModel().getValue("orgjson"));
        assertTrue(((List<?>) form.getModel().getValue("reportform")).isEmpty());
        assertNull(form.getModel().getValue("currency"));
    }

    @Test
    public void lookupsNeedAModelAndOfferOnlyItsRowsAndLeafCurrencies() {
        Host host = new Host(false);
        host.run("open aef_archiverangereport");
        // Without a model the currency lookup is cancelled and clicking org asks for a model
        // first.
        assertTrue(host.run("f7 currency").contains("[aef_archiverangereport] f7 currency cancelled"));
        assertTrue(host.run("click org").contains("[aef_archiverangereport] TIP: 请先选择“体系”。"));
        host.run("set model 7001");
        List<String> currencies = host.run("f7 currency");
        // Model 7001 offers 2 currencies, 7042 among them and not 7043.
        assertTrue(currencies.toString(), currencies.contains("[aef_archiverangereport] f7 currency offers 2:"));
        assertTrue(currencies.toString().contains("7042 USD") && !currencies.toString().contains("7043"));
        host.run("set model 7002");
        List<String> reports = host.run("f7 reportform");
        // Model 7002 offers only report 7033.
        assertTrue(reports.toString(), reports.contains("[aef_archiverangereport] f7 reportform offers 1:"));
        assertTrue(reports.contains("[aef_archiverangereport]   7033 CF 现金流量表"));
    }
}
