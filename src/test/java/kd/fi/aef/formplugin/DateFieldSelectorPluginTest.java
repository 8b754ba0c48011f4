package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class DateFieldSelectorPluginTest {

    /** The job: the tree lists exactly the aliased date and date-time fields; OK on a leaf returns it to the console page. */
    @Test
    public void okOnFocusedLeafReturnsIt() {
        Host host = new Host(false);
        List<String> tree = host.run("open aef_datefieldselect billtype=gl_voucher");
        assertEquals(Arrays.asList("tree datetree: gl_voucher 凭证", "bizdate 业务日期", "bookeddate 记账日期", "createtime 创建时间",
                "audittime 审核时间"), tree.subList(1, tree.size()).stream().map(l -> l.substring(l.indexOf(']') + 1).trim())
                .collect(Collectors.toList()));
        host.run("node audittime");
        List<String> out = host.run("click btnok");
        assertTrue(out.contains("[aef_datefieldselect] closed"));
        Map<?, ?> node = (Map<?, ?>) host.root().returnedData.get(0);
        assertEquals("audittime", node.get("id"));
        assertEquals("gl_voucher", node.get("parentid"));
    }

    /** OK with no focus and OK on the root give the message; a double click on the root is ignored; nothing returns and the picker stays open. */
    @Test
    public void okWithoutLeafGivesMessage() {
        Host host = new Host(false);
        host.run("open aef_datefieldselect billtype=cas_bankstatement");
        FormView picker = host.top();
        host.run("click btnok");
        host.run("node cas_bankstatement");
        host.run("click btnok");
        host.run("dblclick cas_bankstatement");
        assertEquals(Arrays.asList("请选择一个字段。", "请选择一个字段。"), picker.getMessages());
        assertNull(picker.getReturnData());
        assertTrue(!picker.isClosed() && host.root().returnedData.isEmpty());
    }
}
