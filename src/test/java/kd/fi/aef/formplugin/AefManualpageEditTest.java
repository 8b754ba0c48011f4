/*
 * Drives the aef_manualpage form through Host commands against an ArchiveServer bound to a free
 * local port, with service config 6001 pointed at that port. The class setup keeps a copy of the
 * original config and restores it at the end. Before each test the port-adjusted copy is saved
 * again and the user is reset to 1001, because the tests edit or delete the config through its
 * form and switch users.
 */
package kd.fi.aef.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.ArchiveServer;
import standin.EntityStore;
import standin.Host;

public class AefManualpageEditTest {
    private static String port;
    private static DynamicObject demoConfig;
    private static DynamicObject config;

    /** The archive-server stand-in on a free port; the demo config 6001 points at it during these tests. */
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 makes the system choose a free port; the socket is closed at once so that
        // ArchiveServer can bind the same number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = String.valueOf(free.getLocalPort());
        }
        // A copy, so the original values survive the later saves for stopServer to put back.
        demoConfig = EntityStore.get().find("aef_serviceconfig", 6001L).copy();
        System.setProperty("archiveserver.port", port);
        ArchiveServer.start();
        config = demoConfig.copy();
        // Only serviceport differs from the stored config.
        config.set("serviceport", port);
    }

    @Before
    public void pointConfigAtServer() {
        // Saved again before every test because one test deletes record 6001 and others change its
        // username or uploadway; without this the results would depend on test order.
        EntityStore.get().save("aef_serviceconfig", config);
        RequestContext.get().setUserId(1001L);
    }

    @AfterClass
    public static void stopServer() {
        ArchiveServer.stop();
        System.clearProperty("archiveserver.port");
        // Puts back the config as it was before this class ran, so later test classes see the
        // original data.
        EntityStore.get().save("aef_serviceconfig", demoConfig);
        RequestContext.get().setUserId(1001L);
    }

    @Test
    public void uploadway3OpensTheHomeUrlThatTheServerGivesForTheToken() {
        Host host = new Host(false);
        List<String> lines = host.run("open aef_manualpage");
        // The URL path is archive/home with archivesCode ARC001. The root form gets no messages,
        // and no other form is left open on top of it.
        assertTrue(lines.toString(), lines.contains(
                "[aef_manualpage] OPEN URL: http://127.0.0.1:" + port + "/archive/home?archivesCode=ARC001"));
        assertEquals(Collections.emptyList(), host.root().getMessages());
        assertEquals(host.root(), host.top());
    }

    @Test
    public void unknownCodeAndUnregisteredPhoneGiveTheirTipsOnTheParent() {
        Host host = new Host(false);
        // User 1003 gets the tip that the user has no account or permission in the archive system.
        host.run("user 1003");
        host.run("open aef_manualpage");
        // With username ARC999 the second open gives the tip about a wrong server config; both
        // tips land on the parent form, in this order.
        configure(host, "set username ARC999", "op save");
        host.run("open aef_manualpage");
        assertEquals(Arrays.asList("当前用户在发票云档案系统没有账号或权限，请前往发票云档案系统配置。",
                "归档服务器配置有误，请修改归档服务器配置。"), host.root().getMessages());
    }

    @Test
    public void uploadway6OpensTheServerRoot() {
        Host host = new Host(false);
        configure(host, "set uploadway 6", "op save");
        // With uploadway 6 the opened URL is exactly the server address, with no path.
        assertTrue(host.run("open aef_manualpage").contains("[aef_manualpage] OPEN URL: http://127.0.0.1:" + port));
    }

    @Test
    public void noConfigGivesTheConfigureTip() {
        Host host = new Host(false);
        // Deleting 6001 leaves no config, so opening gives only the tip to configure a server
        // first, and the page is not left open.
        configure(host, "op delete");
        host.run("open aef_manualpage");
        assertEquals(Collections.singletonList("请先配置归档服务器"), host.root().getMessages());
        assertEquals(host.root(), host.top());
    }

    /** Changes the stored config through its form, as a console user does. */
    private static void configure(Host host, String... lines) {
        // Opens the config form on record 6001, runs the lines in order and closes it; changes
        // made with op save persist for the next open.
        host.run("open aef_serviceconfig pkid=6001");
        for (String line : lines) {
            host.run(line);
        }
        host.run("close");
    }
}
