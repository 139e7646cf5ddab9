/*
 * Links organisations that arrive with an outside number to platform organisations, local org
 * records, enterprise base-info rows and invoice-cloud client settings. Each public method finds
 * an existing record by a key field and loads it for update, or creates a new one. The
 * six-argument addOrg maps the outside number to a platform number and then calls the
 * four-argument addOrg to get or create the bos_org row. addBdmOrg calls addEpInfo before saving
 * the bdm_org row, so that the returned enterprise id can be stored on the org and then bound back
 * to it.
 */
package kd.imc.bdm.formplugin.org.webapi;

import java.util.Date;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

public class AddorgService {
    /**
     * Returns an OrgParam that holds only the platform org id and number. A repeated call with the
     * same orgNo reuses the stored org_no, so no second platform org is created for it.
     */
    public OrgParam addOrg(String tenantNo, String tenantName, String orgNo, String orgName, String taxNo, Long root) {
        DynamicObject newThirdOrg;
        QFilter idFilter = new QFilter("third_org_no", "=", orgNo);
        // A first call finds no mapping and a later call with the same orgNo finds the row saved
        // below.
        DynamicObject thirdOrg = QueryServiceHelper.queryOne("bdm_third_org", "id,third_org_no,org_no,orgid", new QFilter[]{idFilter});
        String newOrgNo;
        if (thirdOrg == null) {
            // A freshly generated long id, as a string, becomes the platform org number for an
            // outside number seen for the first time.
            newOrgNo = String.valueOf(ID.genLongId());
            newThirdOrg = BusinessDataServiceHelper.newDynamicObject("bdm_third_org");
            newThirdOrg.set("third_org_no", orgNo);
            newThirdOrg.set("org_no", newOrgNo);
            newThirdOrg.set("create_time", new Date());
        } else {
            newOrgNo = thirdOrg.getString("org_no");
            // The row is reloaded in full because queryOne returns only the listed fields, and
            // saving a partial object could drop the other values.
            newThirdOrg = BusinessDataServiceHelper.loadSingle(thirdOrg.get("id"), "bdm_third_org");
        }

        // If the platform org cannot be created, the KDException thrown below stops this method
        // before the mapping row is saved.
        Long orgId = addOrg(newOrgNo, orgName, taxNo, root);
        newThirdOrg.set("orgid", orgId);
        newThirdOrg.set("update_time", new Date());
        newThirdOrg.set("tenant_no", tenantNo);
        newThirdOrg.set("tenant_name", tenantName);
        SaveServiceHelper.save(new DynamicObject[]{newThirdOrg});
        OrgParam orgParam = new OrgParam();
        orgParam.setId(orgId);
        orgParam.setNumber(newOrgNo);
        return orgParam;
    }

    /**
     * Looks up bos_org by number and returns the first match's id. Otherwise it creates the org
     * through OrgUnitServiceHelper and returns the id that the call fills in. taxNo is not read
     * here.
     */
    public Long addOrg(String orgNo, String orgName, String taxNo, Long root) {
        QFilter idFilter = new QFilter("number", "=", orgNo);
        DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", "id, number, name", new QFilter[]{idFilter});
        if (org != null && org.length >= 1) {
            return DynamicObjectUtil.getDynamicObjectLongValue(org[0].get("id"));
        } else {
            OrgParam orgParam = new OrgParam();
            orgParam.setName(orgName);
            orgParam.setNumber(orgNo);
            orgParam.setDuty("15");

            // A root of zero or below places the new org under the platform root org, and any
            // positive value is taken as the parent id.
            if (root <= 0) {
                orgParam.setParentId(OrgUnitServiceHelper.getRootOrgId());
            } else {
                orgParam.setParentId(root);
            }

            // Both duty views use the same parent as the org itself, so the org sits under one
            // parent in each view.
            TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
            OrgDutyView view = new OrgDutyView();
            view.setParentId(orgParam.getParentId());
            multiViewMap.put("10", view);
            view = new OrgDutyView();
            view.setParentId(orgParam.getParentId());
            multiViewMap.put("01", view);


            orgParam.setMultiViewMap(multiViewMap);
            OrgUnitServiceHelper.add(orgParam);

            // add reports failure through the OrgParam rather than by throwing, so the message is
            // turned into a KDException with code "0003".
            if (!orgParam.isSuccess()) {
                throw new KDException(new ErrorCode("0003", orgParam.getMsg()));
            } else {
                return orgParam.getId();
            }
        }
    }

    /**
     * Creates or updates the bdm_org row whose id equals the platform orgId. Its tree position
     * comes from parentId, and when taxNo is given it is linked to an enterprise base-info row.
     */
    public void addBdmOrg(Long parentId, Long orgId, String orgNumber, String orgName, String taxNo, String name) {
        String longNum = "";
        String parentName = "";
        // With parentId zero or a parent not found in bdm_org, longNum and parentName stay empty
        // and the org is stored as a top-level node.
        if (parentId > 0) {
            QFilter filter = new QFilter("id", "=", parentId);
            DynamicObject parentObj = QueryServiceHelper.queryOne("bdm_org", "id,longnumber,name", new QFilter[]{filter});
            if (parentObj != null) {
                longNum = parentObj.getString("longnumber");
                parentName = parentObj.getString("name");
            }
        }
        // 判断是否存在
        QFilter filter = new QFilter("id", "=", orgId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.id as epinfo", new QFilter[]{filter});
        RequestContext requestContext = RequestContext.get();
        // 创建或获取纳税主体
        Long epId = addEpInfo(taxNo, name);

        DynamicObject orgObj;
        if (CollectionUtils.isEmpty(collection)) {
            orgObj = BusinessDataServiceHelper.newDynamicObject("bdm_org");
            orgObj.set("id", orgId);
            orgObj.set("number", orgNumber);
            orgObj.set("name", orgName);
            orgObj.set("status", "C");
            // enterprisemainorg is set only when the row is created, so a later call with a
            // different taxNo leaves the existing flag unchanged.
            if (StringUtils.isEmpty(taxNo)) {
                orgObj.set("enterprisemainorg", "0");
            } else {
                orgObj.set("enterprisemainorg", "1");
            }
            orgObj.set("createtime", new Date());
        } else {
            //获取已存在的组织信息
            orgObj = BusinessDataServiceHelper.loadSingle(collection.get(0).get("id"), "bdm_org");
        }
        orgObj.set("parent", parentId);
        orgObj.set("parentname", parentName);
        orgObj.set("epinfo", epId);
        orgObj.set("modifierid", requestContext.getUserId());
        orgObj.set("modifytime", new Date());

        // For example, parent longnumber "100.200" and orgId 300 give "100.200.300"; without a
        // parent the longnumber is just "300".
        if (!StringUtils.isEmpty(longNum)) {
            orgObj.set("longnumber", longNum + "." + orgId);
        } else {
            orgObj.set("longnumber", orgId);
        }
        // The same emptiness test chooses insert or update, because the row was either built new
        // or loaded with its existing id.
        if (CollectionUtils.isEmpty(collection)) {
            ImcSaveServiceHelper.save(orgObj);
        } else {
            ImcSaveServiceHelper.update(orgObj);
        }
        // 将纳税主体与所属组织进行绑定
        if ("1".equals(orgObj.getString("enterprisemainorg")) && epId != 0) {
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                    "org",
                    new QFilter("id", "=", epId).toArray());
            if (epInfo != null && DynamicObjectUtil.getDynamicObjectLongValue(epInfo.get("org")) == 0) {
                epInfo.set("org", orgObj.getPkValue());
                ImcSaveServiceHelper.update(epInfo);
            }
        }
    }

    /**
     * Returns the id of the enterprise row whose number equals taxNo, creating it if needed, or 0
     * when taxNo is null or empty.
     */
    public Long addEpInfo(String taxNo, String name) {
        if (StringUtils.isNotEmpty(taxNo)) {
            QFilter numberfilter = new QFilter("number", "=", taxNo);
            DynamicObjectCollection epcollection = QueryServiceHelper.query("bdm_enterprise_baseinfo", "id,name", new QFilter[]{numberfilter});
            if (!CollectionUtils.isEmpty(epcollection)) {
                //已存在纳税主体，修改名称
                DynamicObject ep = epcollection.get(0);
                String taxName = ep.getString("name");
                Long epId = ep.getLong("id");
                // An empty name or one equal to the stored name skips the reload and save.
                if (StringUtils.isNotEmpty(name) && !name.equals(taxName)) {
                    ep = BusinessDataServiceHelper.loadSingle(epId, "bdm_enterprise_baseinfo");
                    ep.set("name", name);
                    SaveServiceHelper.save(new DynamicObject[]{ep});
                }
                return epId;
            } else {
                //不存在创建新的纳税主体
                DynamicObject epobj = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
                epobj.set("name", name);
                epobj.set("number", taxNo);
                SaveServiceHelper.save(new DynamicObject[]{epobj});
                // The id is read from the object after saving, so the new row's generated id is
                // returned.
                return epobj.getLong("id");
            }
        }
        return 0L;
    }


    /**
     * Does nothing when clientId is null or empty. Otherwise it keeps one config row per org and
     * overwrites all of its fields, enabling the row on every call.
     */
    public void addClient(Long orgId, String taxNo, String name, String clientId, String clientSecret, String encKey) {
        if (StringUtils.isNotEmpty(clientId)) {
            QFilter enableQFilter = new QFilter("org", "=", orgId);
            DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",
                    new QFilter[]{enableQFilter});

            if (configResult == null) {
                configResult = BusinessDataServiceHelper.newDynamicObject("er_bd_kdinvoicecloudcfg");
            } else {
                configResult = BusinessDataServiceHelper.loadSingle(configResult.get("id"), "er_bd_kdinvoicecloudcfg");
            }
            configResult.set("org", orgId);
            configResult.set("taxregnum", taxNo);
            configResult.set("firmname", name);
            configResult.set("client_id", clientId);
            configResult.set("client_secret", clientSecret);
            // For a clientId of three characters or fewer, the masked display field is not set on
            // this call.
            if (clientId.length() > 3) {
                configResult.set("clients", mask(clientId));
            }
            configResult.set("clientkey", mask(clientSecret));
            configResult.set("encrypt_key", encKey);
            configResult.set("enable", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{configResult});
        }
    }

    /**
     * Keeps the first two and last two characters and puts exactly four asterisks between them,
     * whatever the length. For example, "abcdefghij" (length 10) builds the pattern
     * "(.{2}).{6}(.{2})" and yields "ab****ij". Null gives "", and strings of up to four
     * characters come back as they are.
     */
    public static String mask(String value) {
        if (value == null) return "";
        try {
            int length = value.length();
            if (length <= 4) {
                // If the string length is less than or equal to 4, return the original string.
                return value;
            }
            return value.replaceAll("(.{2}).{" + (length - 4) + "}(.{2})", "$1****$2");
        } catch (Exception e) {
            return value;
        }
    }
}
