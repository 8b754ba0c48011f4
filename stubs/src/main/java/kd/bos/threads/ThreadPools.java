// Stand-in of the platform API (kd.bos.*) for this project: fixed pools of daemon threads that run each task under the submitter's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        return task -> {
            RequestContext context = RequestContext.get();
            executor.execute(() -> {
                RequestContext.set(context);
                task.run();
            });
        };
    }
}
