/*
 * Names the two service grants an org can hold. The tests expect bdm_org_permission rows keyed by
 * exactly these permissionNo strings.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票服务授权
 */
public enum PermissionEnum {
    // 收票服务
    COLLECT_INVOICE_SERVICE("collect_invoice_service"),
    // 开票服务
    ISSUE_INVOICE_SERVICE("issue_invoice_service");

    private final String permissionNo;

    PermissionEnum(String permissionNo) {
        this.permissionNo = permissionNo;
    }

    public String getPermissionNo() {
        return permissionNo;
    }
}
