/*
 * Registers a tenant and its organizations from a web API call. It logs the request with secret
 * values masked, then creates the tenant's root organization. For each entry in orgs it creates a
 * child organization, its bdm record, its client credentials and any licences. The ApiResult
 * starts as success code "0000": a missing parameter returns "0001" early, and a KDException from
 * any org stops the loop and copies its code and message into the result. The root organization id
 * is returned as data.
 */
package kd.imc.bdm.formplugin.org.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.util.InputPermissionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 增加组织接口信息
 *
 */
public class AddOrgWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(AddOrgWebApiPlugin.class);

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // The guard skips serializing and masking the whole params map when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info(String.format("增加组织接口传入参数[%s]", maskSecrets(SerializationUtils.toJsonString(params))));
        }
        // The result starts as a success, and later branches only overwrite the code and message,
        // so setSuccess stays true even when an error code is returned.
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0000");
        /** 传参如下
         * {
         *     "tenantNo": "",
         *     "tenantName": "",
         *     "orgs": [
         *      {
         *       "taxNo": "",
         *       "name": "",
         *       "ouNo": "",
         *       "clientId": "",
         *       "clientSecret": ""
         *       "encKey": "",
         *       "licenseSet":["0","1"]
         *      }
         *     ]
         * }
         */
        if (params == null) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("参数为空", "AddOrgWebApiPlugin_0", "imc-bdm-webapi"));
            return result;
        }
        // These are unchecked casts: a tenantNo that is not a String, or an orgs value that is not
        // a List, throws ClassCastException instead of producing an error code.
        String tenantNo = (String) params.get("tenantNo");
        String tenantName = (String) params.get("tenantName");
        List<Object> orgs = (List<Object>) params.get("orgs");

        // isEmpty treats null and "" as missing, but a string of spaces passes.
        if (StringUtils.isEmpty(tenantNo)) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("租户编号不能为空", "AddOrgWebApiPlugin_1", "imc-bdm-webapi"));
            return result;
        }
        AddorgService service = new AddorgService();
        // 增加租户信息
        Long rootId = service.addOrg(tenantNo, tenantName, null, 0L);
        // The tenant root is linked under parent 0 with no tax number, and every org in the list
        // below uses rootId as its parent.
        service.addBdmOrg(0L, rootId, tenantNo, tenantName, null, null);

        // When orgs is missing or empty, the call still succeeds with only the tenant created.
        if (orgs != null && orgs.size() > 0) {
            for (Object org : orgs) {
                Map<String, Object> orgMap = (Map<String, Object>) org;
                String taxNo = (String) orgMap.get("taxNo");
                String name = (String) orgMap.get("name");
                String ouNo = (String) orgMap.get("ouNo");
                String clientId = (String) orgMap.get("clientId");
                String clientSecret = (String) orgMap.get("clientSecret");
                String encKey = (String) orgMap.get("encKey");
                try {
                    // Each org is handled in this order: create the org, link its bdm record,
                    // store its client credentials, then add licences.
                    Long orgId = service.addOrg(ouNo, name, taxNo, rootId);
                    service.addBdmOrg(rootId, orgId, ouNo, name, taxNo, name);
                    service.addClient(orgId, taxNo, name, clientId, clientSecret, encKey);
                    // 增加授权信息
                    addLicense(orgMap, taxNo, orgId);
                } catch (KDException e) {
                    result.setErrorCode(e.getErrorCode().getCode());
                    result.setMessage(e.getErrorCode().getMessage());
                    // The break skips all remaining orgs, and orgs added before the failure are
                    // not removed here.
                    break;
                }
            }
        }
        // rootId is returned even when the loop stopped on an error.
        result.setData(rootId);
        return result;
    }

    // 日志中隐藏密钥类参数的值
    private static String maskSecrets(String json) {
        if (json == null) {
            return null;
        }
        // Replaces the string value of any clientSecret, encKey or encryptKey key with "***" and
        // keeps the key and colon; the \\. branch lets escaped quotes stay inside the match, so
        // {"encKey":"a\"b"} becomes {"encKey":"***"}, while non-string values are left as they
        // are.
        return json.replaceAll("(\"(?:clientSecret|encKey|encryptKey)\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"***\"");
    }

    @SuppressWarnings("unchecked")
    private void addLicense(Map<String, Object> orgMap, String taxNo, Long orgId) {
        List<Object> licenseSet = (List<Object>) orgMap.get("licenseSet");
        // A missing or empty licenseSet means no permission is written.
        if (licenseSet == null || licenseSet.isEmpty()) {
            return;
        }
        List<String> list = new ArrayList<>(licenseSet.size());
        for (Object obj : licenseSet) {
            // Only the strings "0" and "1" map to the collect and issue permissions, so a numeric
            // 0 or any other code is ignored; for example ["0","1","2"] yields two permission
            // numbers.
            if ("0".equals(obj)) {
                list.add(PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo());
            } else if ("1".equals(obj)) {
                list.add(PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo());
            }
        }

        // savePermission is called only when at least one code matched.
        if (!list.isEmpty()) {
            InputPermissionUtils.savePermission(orgId, list.toArray(new String[0]), "1");
        }

    }

}
