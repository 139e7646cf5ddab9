/*
 * Upserts one bdm_org_permission row per org and permission number: each number is looked up,
 * created if absent, given the status and saved on its own.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织的服务授权
 */
public class InputPermissionUtils {

    private static final String ORG_PERMISSION = "bdm_org_permission";

    // 每个授权编号保存一行，已有的更新状态
    public static void savePermission(Long orgId, String[] permissionNos, String status) {
        // The same org filter is reused for every number, and each lookup adds the permissionno
        // filter to it.
        QFilter filter = new QFilter("org", "=", orgId);
        for (String permissionNo : permissionNos) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ORG_PERMISSION, "id,org,permissionno,status",
                    new QFilter[]{filter, new QFilter("permissionno", "=", permissionNo)});
            // Only new rows get org and number set, while existing rows change their status only.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ORG_PERMISSION);
                row.set("org", orgId);
                row.set("permissionno", permissionNo);
            }
            row.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
