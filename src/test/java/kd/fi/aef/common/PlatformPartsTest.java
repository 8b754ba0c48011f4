/*
 * Checks, against the loaded test data, how QFilter conditions combine and how QueryServiceHelper
 * resolves field paths, aliases and ordering. It also checks that a value written into the archive
 * cache by a pool thread is read back on the test thread, and that a PrintTemplate list keeps its
 * fields through a JSON round trip.
 */
package kd.fi.aef.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.entity.PrintTemplate;

/** The parts the archive jobs rest on: query filters, the shared archive cache, template JSON. */
public class PlatformPartsTest {

    @Test
    public void filtersSelectByValuePathListAndAlias() {
        // The "in" operator takes a list of values, and and() combines the two conditions into a
        // single filter.
        QFilter enabledBill = new QFilter("enable", "=", "1").and(new QFilter("archivetype", "in", Arrays.asList("bill", "tax")));
        // The path entryentity.billtype.number reads through each entry row to the bill type's
        // number and is aliased billtype, so a scheme yields one row per entry row; this is why id
        // 5004 appears twice.
        DynamicObjectCollection rows = QueryServiceHelper.query("aef_archivescheme", "id,entryentity.billtype.number billtype",
                new QFilter[] {enabledBill}, "id desc");
        // Order "id desc" puts 5006 first.
        assertEquals("[5006, 5004, 5004]", String.valueOf(rows.stream().map(r -> r.getLong("id")).collect(java.util.stream.Collectors.toList())));
        assertEquals("tax_declarebill", rows.get(0).getString("billtype"));
        // A filter that matches nothing gives an empty collection, not null.
        assertEquals(0, QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("id", ">", 104)}).size());
        // QFilter.of compares two fields of the same row: three rows have id below user and none
        // have user below id.
        assertEquals(3, QueryServiceHelper.query("perm_userperm", "id", new QFilter[] {QFilter.of("id < user")}).size());
        assertEquals(0, QueryServiceHelper.query("perm_userperm", "id", new QFilter[] {QFilter.of("user < id")}).size());
        // queryOne returns null rather than throwing when no row matches.
        assertNull(QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", "NONE").toArray()));
    }

    @Test
    public void archiveCacheIsSharedAcrossThreads() throws InterruptedException {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
        CountDownLatch done = new CountDownLatch(1);
        // The pool thread looks the cache up again through CacheHelper, so the assertion shows
        // that both threads get the same instance.
        ThreadPools.newFixedThreadPool("test", 1).execute(() -> {
            CacheHelper.getDistributeCache(CacheModule.archive).put("t-allcount", "7");
            done.countDown();
        });
        // The await result is ignored; if the task has not finished within 5 s, the assertion
        // below fails instead.
        done.await(5, TimeUnit.SECONDS);
        assertEquals("7", cache.get("t-allcount"));
        // The cache is static and outlives this test, so the key is removed and the removal is
        // checked.
        cache.remove("t-allcount");
        assertNull(cache.get("t-allcount"));
    }

    @Test
    public void printTemplatesSurviveJson() {
        PrintTemplate t = new PrintTemplate();
        t.setTemplateName("Voucher A");
        t.setTemplateNumber("t1");
        t.setExpressdesc("amount > 100");
        t.setExpressjson("{\"f\":\"amount\"}");
        // expressjson must come back as the same escaped JSON text, not turned into a nested
        // object.
        String json = SerializationUtils.toJsonString(Collections.singletonList(t));
        List<PrintTemplate> back = SerializationUtils.fromJsonStringToList(json, PrintTemplate.class);
        assertEquals("t1", back.get(0).getTemplateNumber());
        assertEquals("Voucher A", back.get(0).getTemplateName());
        assertEquals("{\"f\":\"amount\"}", back.get(0).getExpressjson());
    }
}
