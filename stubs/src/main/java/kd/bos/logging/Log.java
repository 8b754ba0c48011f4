// Stand-in of the platform API (kd.bos.*) for this project: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
