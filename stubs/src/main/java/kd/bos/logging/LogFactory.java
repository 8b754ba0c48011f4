// Stand-in of the platform API (kd.bos.*) for this project: loggers that write "{}"-formatted lines to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            // Unlike a real logger, this stub prints every line straight to stderr, with no
            // timestamp and no level filtering, and it drops any argument after the last {}.
            private void write(String level, String message, Object... args) {
                StringBuilder b = new StringBuilder(level).append(' ').append(owner.getSimpleName()).append(": ");
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    b.append(message, from, at).append(arg);
                    from = at + 2;
                }
                System.err.println(b.append(message.substring(from)));
            }
        };
    }
}
