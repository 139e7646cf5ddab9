package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** Stand-in for the platform's user service helper. */
public class UserServiceHelper {
    public static void switchUserDefaultOrg(long orgId) {
        RequestContext.get().setOrgId(orgId);
    }
}
