package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for the platform's org unit service: bos_org rows in the stand-in's store. */
public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return 100000L;
    }

    public static void add(OrgParam param) {
        if (StringUtils.isBlank(param.getNumber()) || StringUtils.isBlank(param.getName())) {
            param.setSuccess(false);
            param.setMsg("组织编码和名称不能为空");
            return;
        }
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", param.getNumber());
        org.set("name", param.getName());
        org.set("parent", param.getParentId());
        SaveServiceHelper.save(new DynamicObject[]{org});
        param.setId(org.getLong("id"));
        param.setSuccess(true);
    }
}
