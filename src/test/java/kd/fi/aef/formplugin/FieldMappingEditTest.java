/*
 * Exercises aef_fieldmapping: choose a bill type, add rows through the aef_field_choose chooser,
 * validate and save, then reload. Bill type 8001 brings 13 preset rows, so the first added row has
 * index 13, and bill type 8006 brings 4. The save checks cover a missing bill type, per-row field
 * errors and a second record for the same bill type, and the delete checks cover preset rows.
 */
package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;

public class FieldMappingEditTest {

    /** The job: pick gl_voucher, add a field through the chooser (empty OK refused first), save, reload. */
    @Test
    public void mapsFieldThroughChooserAndReloads() {
        Host host = new Host(false);
        host.run("open aef_fieldmapping");
        // Clicking fieldname before a bill type gives a tip instead of opening the chooser.
        assertEquals("[aef_fieldmapping] TIP: 请先选择“单据类型”,再配置单据字段。", host.run("click fieldname").get(0));
        host.run("set billtype 8001");
        assertEquals(13, host.data().getDynamicObjectCollection("entryentity").size());
        host.run("op newentry");
        host.run("click fieldname");
        // OK with no row selected in the chooser is refused, and the chooser stays open.
        assertEquals(Arrays.asList("ERROR: 请至少选择一条数据。"), host.run("click btnok"));
        host.run("row entryentity 13");
        // Chooser row 13 is picked; the field it adds becomes entry row 13, right after the preset
        // rows.
        assertTrue(host.run("click btnok").contains("[aef_field_choose] closed"));
        host.run("set xmlfiled ctime 13");
        List<String> saved = host.run("op save");
        // The save line ends with the new id after "id="; the regex drops everything before it, so
        // "saved ... id=42" becomes "42".
        String id = saved.get(0).replaceAll(".*id=", "");
        host.run("close");
        host.run("open aef_fieldmapping pkid=" + id);
        DynamicObject row = host.data().getDynamicObjectCollection("entryentity").get(13);
        assertEquals("gl_voucher", host.data().getString("number"));
        // The added row keeps field createtime with type "6", the xmlfiled typed in, and is not
        // preset.
        assertEquals(Arrays.asList("createtime", "6", "ctime", false), Arrays.asList(row.getString("fieldnumber"),
                row.getString("fieldtype"), row.getString("xmlfiled"), row.getBoolean("issyspreset")));
    }

    /** Generic branch: no bill type, bad xmlfiled and a base-data row without display property refuse the save; a second record is refused, re-saving is not. */
    @Test
    public void saveRefusals() {
        Host host = new Host(false);
        host.run("open aef_fieldmapping");
        // Without a bill type the save is cancelled with the tip to fill one in.
        assertEquals(Arrays.asList("[aef_fieldmapping] TIP: 请填写“单据类型”。", "[aef_fieldmapping] operation save cancelled"),
                host.run("op save"));
        host.run("set billtype 8003");
        host.run("set xmlfiled 1bad 1");
        host.run("set displayprop \"\" 2");
        // Row index 1 gets an xmlfiled that starts with a digit and row 2 gets an empty
        // displayprop; the tips count rows from 1, so they name rows 2 and 3, and both are
        // reported before the save is cancelled.
        assertEquals(Arrays.asList("[aef_fieldmapping] TIP: 第2行分录归档字段标识不合法。", "[aef_fieldmapping] TIP: 第3行分录基础资料“归档属性”不能为空。",
                "[aef_fieldmapping] operation save cancelled"), host.run("op save"));
        host.run("set xmlfiled billcode 1");
        host.run("set displayprop 1 2");
        assertTrue(host.run("op save").get(0).startsWith("[aef_fieldmapping] saved"));
        // Saving the same record twice succeeds, so it is not counted as a duplicate of itself.
        assertTrue(host.run("op save").get(0).startsWith("[aef_fieldmapping] saved"));
        host.run("open aef_fieldmapping");
        host.run("set billtype 8003");
        // A second, new record for bill type 8003 is refused as a duplicate.
        assertEquals("[aef_fieldmapping] TIP: 单据类型为余额调节表的字段配置已存在，不能重复配置。", host.run("op save").get(0));
    }

    /** deleteentry removes only the selected non-preset rows; a selection of preset rows alone gives the tip. */
    @Test
    public void presetRowsSurviveDeleteEntry() {
        Host host = new Host(false);
        host.run("open aef_fieldmapping");
        host.run("set billtype 8006");
        host.run("op newentry");
        host.run("click fieldname");
        host.run("row entryentity 1");
        // Chooser row 1 adds one non-preset row at index 4.
        host.run("click btnok");
        DynamicObjectCollection rows = host.data().getDynamicObjectCollection("entryentity");
        assertFalse(rows.get(4).getBoolean("issyspreset"));
        host.run("row entryentity 0 4");
        // Rows 0 (preset) and 4 are selected; only row 4 is removed, which leaves 4 rows.
        host.run("op deleteentry");
        assertEquals(4, rows.size());
        host.run("row entryentity 1 2");
        // A selection made up only of preset rows removes nothing and gives the tip.
        assertTrue(host.run("op deleteentry").contains("[aef_fieldmapping] TIP: 预置数据不能被删除。"));
        assertEquals(4, rows.stream().filter(r -> r.getBoolean("issyspreset")).count());
    }
}
