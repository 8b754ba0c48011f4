// Stand-in of the archive system's server (token and home-url endpoints), a JDK HttpServer on
// 127.0.0.1 at the port of the setting archiveserver.port. Placeholder until the manual-page issue.
package standin;

public final class ArchiveServer {
    private ArchiveServer() {
    }

    public static void start() {
    }

    public static void stop() {
    }
}
