/*
 * Registers a tenant and its organizations as a two-level tree below the tenant root. Tenant-level
 * client credentials are read from the top of the request and serve as a fallback. Each org entry
 * that has a tax number gets a "tax_"-prefixed tax organization under the root. When the entry
 * also has an orgNo, a business organization is created under that tax organization, and client
 * credentials are attached to it. Per-org credentials are preferred over the tenant's. The result
 * carries only the success code and no data.
 */
package kd.imc.bdm.formplugin.org.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 星空：增加组织接口信息
 *
 */
public class AddSkyOrgWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(AddSkyOrgWebApiPlugin.class);

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // The guard skips serializing and masking the request when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info(String.format("星空增加组织接口传入参数[%s]", maskSecrets(SerializationUtils.toJsonString(params))));
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0000");
        /** 传参如下
         * {
         *     "tenantNo": "",
         *     "tenantName": "",
         *     "clientId": "",
         *     "clientSecret": "",
         *     "encryptKey": "",
         *     "orgs": [
         *      {
         *       "taxNo": "",
         *       "name": "",
         *       "orgNo": "",
         *       "orgName": "",
         *       "clientId": "",
         *       "clientSecret": "",
         *       "encryptKey": ""
         *      }
         *     ]
         * }
         */
        if (params == null) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("参数为空", "AddSkyOrgWebApiPlugin_0", "imc-bdm-webapi"));
            return result;
        }
        String tenantNo = (String) params.get("tenantNo");
        String tenantName = (String) params.get("tenantName");
        // These tenant-level credentials are used for any business org whose own clientId and
        // clientSecret are not both present.
        String clientId = (String) params.get("clientId");
        String clientSecret = (String) params.get("clientSecret");
        String encryptKey = (String) params.get("encryptKey");
        List<Object> orgs = (List<Object>) params.get("orgs");

        if (StringUtils.isEmpty(tenantNo)) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("租户编号不能为空", "AddSkyOrgWebApiPlugin_1", "imc-bdm-webapi"));
            return result;
        }
        AddorgService service = new AddorgService();
        // 增加租户信息
        Long rootId = service.addOrg(tenantNo, tenantName, null, 0L);
        // The tenant root is linked under parent 0 with no tax number, and every tax organization
        // below hangs from rootId.
        service.addBdmOrg(0L, rootId, tenantNo, tenantName, null, null);

        if (orgs != null && orgs.size() > 0) {
            for (Object org : orgs) {
                Map<String, Object> orgMap = (Map<String, Object>) org;
                String taxNo = (String) orgMap.get("taxNo");
                String name = (String) orgMap.get("name");
                String orgNo = (String) orgMap.get("orgNo");
                String orgName = (String) orgMap.get("orgName");
                // Underscores are stripped from the name, so "A_B" becomes "AB"; a null or blank
                // name is left unchanged.
                if (StringUtils.isNotBlank(orgName)) {
                    orgName = orgName.replace("_", "");
                }
                String subClientId = (String) orgMap.get("clientId");
                String subClientSecret = (String) orgMap.get("clientSecret");
                String subEncryptKey = (String) orgMap.get("encryptKey");
                // Entries without a taxNo are skipped entirely, even when they carry an orgNo.
                if (!StringUtils.isEmpty(taxNo)) {
                    // 增加税号组织
                    Long taxOrgId = service.addOrg("tax_" + taxNo, name, taxNo, rootId);
                    // The tax org number is the prefix plus the tax number, so taxNo "123" gives
                    // "tax_123", and the entry's name is passed in two argument positions.
                    service.addBdmOrg(rootId, taxOrgId, "tax_" + taxNo, name, taxNo, name);
                    if (!StringUtils.isEmpty(orgNo)) {
                        // This overload takes the tenant data and orgNo, and the returned OrgParam
                        // supplies the id and number used for the bdm link, so the linked number
                        // comes from the service rather than directly from orgNo.
                        OrgParam orgParam = service.addOrg(tenantNo, tenantName, orgNo, orgName, null, taxOrgId);
                        service.addBdmOrg(taxOrgId, orgParam.getId(), orgParam.getNumber(), orgName, null,  null);
                        //支持组织独立配置应用信息
                        if (!StringUtils.isEmpty(subClientId) && !StringUtils.isEmpty(subClientSecret)){
                            // Per-org credentials are used only when both the id and the secret
                            // are non-empty, and their own encryptKey goes with them. Otherwise
                            // the tenant pair is used if both of its values are present. If
                            // neither pair is complete, no client is stored.
                            service.addClient(orgParam.getId(), taxNo, name, subClientId, subClientSecret, subEncryptKey);
                        } else if (!StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(clientSecret)) {
                            //使用租户级应用信息
                            service.addClient(orgParam.getId(), taxNo, name, clientId, clientSecret, encryptKey);
                        }
                    }
                }
            }
        }
        // Nothing here catches exceptions, so a failure inside the service calls leaves this
        // method with the exception and returns no result.
        return result;
    }

    // 日志中隐藏密钥类参数的值
    private static String maskSecrets(String json) {
        if (json == null) {
            return null;
        }
        // Replaces the string value of any clientSecret, encKey or encryptKey key with "***".
        // Escaped quotes inside a value are consumed by the \\. branch.
        return json.replaceAll("(\"(?:clientSecret|encKey|encryptKey)\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"***\"");
    }
}
