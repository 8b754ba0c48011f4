/*
 * Reads the current user and org from RequestContext; the user id comes as a string, so a
 * non-numeric id makes getUserId throw NumberFormatException.
 */
package kd.fi.aef.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前请求上下文：用户、组织
 */
public class ContextUtil {

    public static long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public static long getOrgId() {
        return RequestContext.get().getOrgId();
    }
}
