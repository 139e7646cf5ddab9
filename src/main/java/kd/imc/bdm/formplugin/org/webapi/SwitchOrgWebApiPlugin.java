/*
 * Web API handler that sets a user's default organisation from an organisation number given by a
 * caller. It validates the orgNumber parameter, maps it through ThirdOrgHelper to the platform
 * number, and looks it up in bos_org. If found, it switches the default org to that id. Failures
 * are reported by error code and message, not by exception.
 */
package kd.imc.bdm.formplugin.org.webapi;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.helper.ThirdOrgHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 切换用户默认组织
 *
 */
public class SwitchOrgWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(SwitchOrgWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // success starts as true and is never set to false, so callers must read the error code:
        // "0001" for a missing map or number, "0002" for an unknown org, and the success code
        // otherwise.
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        if (params == null) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("参数为空", "SwitchOrgWebApiPlugin_0", "imc-bdm-webapi"));
            return result;
        }
        String orgNumber = (String) params.get("orgNumber");
        if (StringUtils.isEmpty(orgNumber)) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("组织编码不能为空", "SwitchOrgWebApiPlugin_1", "imc-bdm-webapi"));
            return result;
        }
        if(logger.isInfoEnabled()){
            logger.info(String.format("切换组织传入编码：[%s]", orgNumber));
        }
        // The number is logged before and after mapping, so a log entry shows which outside number
        // led to which platform number.
        orgNumber = ThirdOrgHelper.getOrgNumberByThirdOrgNumber(orgNumber);
        if(logger.isInfoEnabled()){
            logger.info(String.format("切换组织映射后编码：[%s]", orgNumber));
        }
        QFilter idFilter = new QFilter("number", "=", orgNumber);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id, number, name", new QFilter[]{idFilter});
        // When several orgs share the number, only the first one's id is used.
        if (orgs == null || orgs.length < 1) {
            result.setErrorCode("0002");
            result.setMessage(String.format(ResManager.loadKDString("组织编码为%s的组织不存在", "SwitchOrgWebApiPlugin_4", "imc-bdm-webapi"), orgNumber));
        } else {
            result.setErrorCode(ErrorType.SUCCESS.getCode());
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgs[0].get("id"));
            UserServiceHelper.switchUserDefaultOrg(orgId);
        }
        return result;
    }
}
