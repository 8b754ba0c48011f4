// Stand-in of the platform API (kd.bos.*) for this project: the current user and org of a request, per thread; ThreadPools hand it to pool threads.
package kd.bos.context;

import standin.Settings;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> {
        RequestContext c = new RequestContext();
        c.userId = Long.parseLong(Settings.get("context.userid", "1001"));
        c.orgId = Long.parseLong(Settings.get("context.orgid", "100"));
        return c;
    });
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
