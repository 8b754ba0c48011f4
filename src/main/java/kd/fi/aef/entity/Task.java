/*
 * Runnable that pairs some work with an id; run only delegates to the work. createTaskId returns a
 * random UUID with its four dashes removed, which leaves 32 hex characters.
 */
package kd.fi.aef.entity;

import java.util.UUID;

/**
 * 归档任务：带唯一标识的后台任务
 */
public class Task implements Runnable {

    private final String id;
    private final Runnable work;

    public Task(String id, Runnable work) {
        this.id = id;
        this.work = work;
    }

    public static String createTaskId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String getId() {
        return id;
    }

    @Override
    public void run() {
        work.run();
    }
}
