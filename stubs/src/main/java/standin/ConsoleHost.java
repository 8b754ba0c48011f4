// Stand-in of the platform's client, the start of this project: a console host that starts the
// archive-server stand-in, then reads one command a line from stdin (see README.md) and prints
// what the forms show.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ConsoleHost {
    private ConsoleHost() {
    }

    public static void main(String[] args) throws IOException {
        ArchiveServer.start();
        Host host = new Host(true);
        System.out.println("finance archive console: open FORM | set | click | f7 | pick | op | row | node | dblclick"
                + " | yes | no | tick | close | show | user | skill | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if ("quit".equals(line.trim())) {
                break;
            }
            System.out.println("> " + line);
            host.run(line);
        }
        ArchiveServer.stop();
    }
}
