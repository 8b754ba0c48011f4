// Stand-in of the platform API (kd.bos.*) for this project: fixed pools of daemon threads that run each task under the submitter's request context; busy() tells whether any task is queued or running.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    public static boolean busy() {
        return ACTIVE.get() > 0;
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        return task -> {
            RequestContext context = RequestContext.get();
            ACTIVE.incrementAndGet();
            executor.execute(() -> {
                RequestContext.set(context);
                try {
                    task.run();
                } finally {
                    ACTIVE.decrementAndGet();
                }
            });
        };
    }
}
