/*
 * Drives the print template picker aef_printtemplateselect through Host. OPEN passes formLs, which
 * maps template numbers t1 and t2 to names, and each test appends the bill type and any restored
 * rows. One test edits a restored row's condition through the aef_condition form and reads the
 * templates that OK hands back to the root form. refusal runs scripted edits, clicks OK and
 * returns the tips that kept the picker open. A report bill type gets no condition form at all.
 */
package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.fi.aef.entity.PrintTemplate;
import standin.FormView;
import standin.Host;

public class PrintTemplateMultiSelectTest {
    private static final String OPEN = "open aef_printtemplateselect formLs:={\"t1\":\"Voucher A\",\"t2\":\"Voucher B\"} billtype=";

    @Test
    @SuppressWarnings("unchecked")
    public void restoredRowsGetAConditionAndReturnAsTemplates() {
        Host host = new Host(false);
        // templatelist restores t2 with a condition, and oldprintsmaple adds t1 as a second row
        // without one, as the order of the returned templates shows.
        host.run(OPEN + "gl_voucher templatelist=[{\"templateNumber\":\"t2\",\"expressdesc\":\"amount > 100\",\"expressjson\":\"{}\"}] oldprintsmaple=t1");
        host.run("row entryentity 1");
        // The condition form opens with the bill type and the row's expressjson, which is empty
        // for the t1 row.
        assertTrue(host.run("click expressdesc").contains("[aef_condition] opened with {\"billtype\":\"gl_voucher\",\"expressjson\":\"\"}"));
        // Closing with data writes both condition fields into the selected row.
        host.run("close {\"expressdesc\":\"org = 100\",\"expressjson\":\"{\\\"org\\\":100}\"}");
        host.run("click expressdesc");
        // Closing without data leaves the row's condition as it was, so org = 100 is still
        // returned.
        host.run("close");
        host.run("click btnok");
        // OK hands the rows back as a list of PrintTemplate, as the root form's first returned
        // item; names come from formLs.
        List<PrintTemplate> back = (List<PrintTemplate>) host.root().returnedData.get(0);
        assertEquals(Arrays.asList("Voucher B t2 amount > 100 {}", "Voucher A t1 org = 100 {\"org\":100}"), Arrays.asList(
                text(back.get(0)), text(back.get(1))));
        // The picker has closed, so only the root form is left.
        assertEquals(host.root(), host.top());
    }

    /** Each refusal of OK keeps the picker open with its tip. */
    @Test
    public void checkDataRefusesBlankConditionsAndTemplatesNoLongerOffered() {
        // t1 and t2 are both left without a condition, which makes two blank rows.
        assertEquals("最多只能配置一行没有过滤条件的数据。", refusal("oldprintsmaple=t1 templatelist=[{\"templateNumber\":\"t2\"}]"));
        // Clearing row 0 and giving row 1 a condition leaves the one blank row first instead of
        // last.
        assertEquals("没有过滤条件的数据应配置在最后一行。",
                refusal("oldprintsmaple=t1 templatelist=[{\"templateNumber\":\"t2\",\"expressdesc\":\"x\"}]", "row entryentity 0",
                        "set expressdesc \"\"", "set expressdesc y 1"));
        // t9 and t8 are not in formLs, so both rows are invalid; refusal joins messages with " |
        // ", so this equality also proves they came as one tip.
        assertEquals("第1行打印模板无效，请检查该模板是否已废弃；第2行打印模板无效，请检查该模板是否已废弃。",
                refusal("templatelist=[{\"templateNumber\":\"t9\",\"expressdesc\":\"x\"},{\"templateNumber\":\"t8\"}]"));
    }

    @Test
    public void reportBillTypesGetNoConditionForm() {
        Host host = new Host(false);
        host.run(OPEN + "gl_rpt_generalledger");
        host.run("click expressdesc");
        // A single tip is shown, and the top form is still the picker, not a condition form.
        assertEquals(Collections.singletonList("账表类型归档不能设置模板的取值条件。"), host.top().getMessages());
        assertEquals("aef_printtemplateselect", host.top().getFormShowParameter().getFormId());
    }

    private static String refusal(String params, String... lines) {
        Host host = new Host(false);
        host.run(OPEN + "gl_voucher " + params);
        for (String line : lines) {
            host.run(line);
        }
        host.run("click btnok");
        FormView picker = host.top();
        // Each refusal must keep the picker open and return nothing to the root form.
        assertFalse(picker.isClosed());
        assertTrue(host.root().returnedData.isEmpty());
        return String.join(" | ", picker.getMessages());
    }

    private static String text(PrintTemplate t) {
        return t.getTemplateName() + " " + t.getTemplateNumber() + " " + t.getExpressdesc() + " " + t.getExpressjson();
    }
}
