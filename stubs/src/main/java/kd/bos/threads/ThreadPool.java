// Stand-in of the platform API (kd.bos.*) for this project: a pool of threads.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
