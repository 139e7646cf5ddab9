/*
 * Creates or updates platform users from the employees array of a web API request. For each
 * employee it checks number and name, picks a default department org, and saves the user through
 * IUserService. It then replaces the user's roles in each listed org with direct SQL and grants
 * the user a fixed set of open API services. The saved user fields and a success flag are merged
 * back into that employee's JSON. A KDBizException marks only that employee as failed. A missing
 * number or name ends the whole request with code "0002". The annotated employees array is
 * returned as data.
 */
package kd.imc.bdm.formplugin.org.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 新增用户
 */
public class AddUserWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(AddUserWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // The result starts as success "0000"; "0001" marks a missing request or employees list,
        // and "0002" marks an employee without a number or name.
        ApiResult result = new ApiResult();
        result.setSuccess(Boolean.TRUE);
        result.setErrorCode("0000");

        if (params == null) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("参数为空", "AddUserWebApiPlugin_0", "imc-bdm-webapi"));
            return result;
        }

        // 打印请求日志
        String json = SerializationUtils.toJsonString(params);
        logger.info("新增用户参数{}", json);
        // Serializing and reparsing turns the params into fastjson objects, whose employee entries
        // are annotated in place and returned.
        JSONObject jsonObj = JSONObject.parseObject(json);

        JSONArray employees = jsonObj.getJSONArray("employees");
        // This catches both a missing and an empty employees array.
        if (CollectionUtils.isEmpty(employees)) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("employees参数为空", "AddUserWebApiPlugin_1", "imc-bdm-webapi"));
            return result;
        }

        for (int i = 0; i < employees.size(); i++) {
            JSONObject employee = employees.getJSONObject(i);
            try {
                //获取用户名称
                String name = employee.getString("name");
                //用户工号
                String number = employee.getString("number");
                // number is checked before name. Either one missing returns at once with the array
                // as annotated so far; users saved for earlier entries are kept, and later entries
                // are left untouched.
                if (StringUtils.isEmpty(number)) {
                    result.setErrorCode("0002");
                    result.setMessage(ResManager.loadKDString("参数number为空", "AddUserWebApiPlugin_2", "imc-bdm-webapi"));
                    result.setData(employees);
                    return result;
                }
                if (StringUtils.isEmpty(name)) {
                    result.setErrorCode("0002");
                    result.setMessage(ResManager.loadKDString("参数name为空", "AddUserWebApiPlugin_3", "imc-bdm-webapi"));
                    result.setData(employees);
                    return result;
                }
                //获取电话号码
                String phone = employee.getString("phone");
                //获取邮件地址
                String email = employee.getString("email");
                //组织编码
                JSONArray ouNos = employee.getJSONArray("ouNos");
                //组织ID
                Long defOrg = getDefaultOrg(ouNos);
                // getUserId either returns userId, userName and name or throws KDBizException,
                // which the catch below records for this employee.
                Map<String, Object> userInfo = getUserId(number, name, phone, email, defOrg);
                if (!CollectionUtils.isEmpty(userInfo)) {
                    Long userId = (Long) userInfo.get("userId");
                    // When ouNos is null, no role is assigned, but the user is still saved under
                    // the default org.
                    for (int j = 0; ouNos != null && j < ouNos.size(); j++) {
                        JSONObject ou = ouNos.getJSONObject(j);
                        String ouNo = ou.getString("ouNo");
                        Long orgId = getOrgId(ouNo);
                        JSONArray roleNos = ou.getJSONArray("roleNos");
                        // 角色ID
                        List<Object> roleList = getRoleId(roleNos);
                        // An org that cannot be resolved, or one whose role numbers match no role,
                        // is skipped without an error.
                        if (orgId != null && !CollectionUtils.isEmpty(roleList)) {
                            addUserOrg(userId, roleList, orgId);
                        }
                    }
                    if (!userInfo.isEmpty()) {
                        //开放API服务授权
                        addOpenServiceAuth(userId);
                    }
                    // The employee entry gains userId and userName, and its name is overwritten
                    // with the same value.
                    employee.putAll(userInfo);
                }
                employee.put("success", Boolean.TRUE);
            } catch (KDBizException e) {
                employee.put("success", Boolean.FALSE);
                employee.put("message", e.getErrorCode().getMessage());
            }
        }
        result.setData(employees);
        return result;
    }

    /**
     * Returns the id of the first ouNo that resolves to a positive id, falling back to the request
     * context's org. For example, with [{"ouNo":"X"},{"ouNo":"Y"}] where X is unknown, Y's id is
     * used.
     */
    private Long getDefaultOrg(JSONArray ouNos) {
        if (ouNos != null) {
            for (int j = 0; j < ouNos.size(); j++) {
                JSONObject ou = ouNos.getJSONObject(j);
                String ouNo = ou.getString("ouNo");
                Long orgId = getOrgId(ouNo);
                if (orgId != null && orgId > 0) {
                    return orgId;
                }
            }
        }
        RequestContext request = RequestContext.get();
        return request.getOrgId();
    }

    private Map<String, Object> getUserId(String number, String name, String phone, String email, Long dept) {
        QFilter filter = new QFilter("number", QCP.equals, number);
        // A user found by number gets its id passed on, so addOrUpdate updates that user.
        // Otherwise id 0 is sent, and addOrUpdate creates a new one.
        DynamicObject userObject = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{filter});
        Long id = 0L;
        if (userObject != null) {
            logger.info("用户已经存在number:{},phone:{},email:{}", number, phone, email);
            id = userObject.getLong("id");
        }
        List<UserParam> paramList = new ArrayList<>();
        UserParam user = new UserParam();
        user.setId(id);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("number", number);
        // The login name is the phone when it is non-empty, otherwise the employee number, and it
        // is reported back as userName.
        String username = number;
        if (!StringUtils.isEmpty(phone)){
            username = phone;
        }
        dataMap.put("name", name);
        dataMap.put("username", username);
        dataMap.put("usertype", "1");
        dataMap.put("phone", phone);
        dataMap.put("email", email);
        dataMap.put("idcard", "");
        dataMap.put("birthday", "1993-8-8");
        dataMap.put("gender", "1");
        dataMap.put("picturefield", "");

        // 组织
        List<Map<String, Object>> posList = new ArrayList<>(4);
        // A single position entry puts the user in the default department with sequence 1.
        Map<String, Object> entryentity = new HashMap<>(4);
        entryentity.put("dpt", dept);
        entryentity.put("position", "职员");
        entryentity.put("isincharge", Boolean.FALSE);
        entryentity.put("ispartjob", Boolean.FALSE);
        entryentity.put("seq", 1);
        posList.add(entryentity);
        dataMap.put("entryentity", posList);

        user.setDataMap(dataMap);
        paramList.add(user);

        IUserService userService = ServiceFactory.getService(IUserService.class);
        // addOrUpdate reports each param's outcome through isSuccess and getMsg rather than by
        // throwing.
        userService.addOrUpdate(paramList);
        // Only one param is sent, so the loop returns or throws on its first element; the final
        // throw is reached only if the list comes back empty.
        for (UserParam userResult : paramList) {
            if (!userResult.isSuccess()) {
                throw new KDBizException(new ErrorCode("0001", userResult.getMsg()));
            }
            Map<String, Object> userInfo = new HashMap<>(4);
            userInfo.put("userId", userResult.getId());
            userInfo.put("userName", username);
            userInfo.put("name", name);
            return userInfo;
        }
        throw new KDBizException(new ErrorCode("0002", ResManager.loadKDString("创建用户失败", "AddUserWebApiPlugin_5", "imc-bdm-webapi")));
    }

    /**
     * Matching role ids are capped at 100. The method returns null when no numbers are given or
     * none match, which callers treat as no roles.
     */
    private List<Object> getRoleId(JSONArray roleNumbers) {
        if (roleNumbers != null && !roleNumbers.isEmpty()) {
            QFilter filter = new QFilter("number", QCP.in, roleNumbers);
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("perm_role", new QFilter[]{filter}, "id", 100);
            if (!CollectionUtils.isEmpty(ids)) {
                return ids;
            }
        }
        return null;
    }

    /**
     * The org number is looked up first in bos_org. It then falls back to the third-party mapping,
     * whose third_org_no resolves to orgid. The method returns null when neither matches.
     */
    private Long getOrgId(String orgNumber) {
        if (StringUtils.isEmpty(orgNumber)){
            return null;
        }
        QFilter idFilter = new QFilter("number", QCP.equals, orgNumber);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, number, name",new QFilter[]{idFilter});
        if (org != null){
            return org.getLong("id");
        }
        idFilter = new QFilter("third_org_no", QCP.equals, orgNumber);
        DynamicObject thirdOrg = QueryServiceHelper.queryOne("bdm_third_org", "id,third_org_no,org_no,orgid",new QFilter[]{idFilter});
        if (thirdOrg != null){
            return thirdOrg.getLong("orgid");
        }
        logger.info("组织不存在number:{}", orgNumber);
        return null;
    }

    /**
     * 新增用户组织关系
     *
     * @param userId
     * @param roleIds
     * @param orgId
     */
    private void addUserOrg(Long userId, List<Object> roleIds, Long orgId) {
        if (orgId == null || roleIds == null || roleIds.isEmpty()){
            return;
        }
        // 删除该组织下原有角色授权
        String deleteSql = "delete from t_perm_userrole where fuserid=? and forgid=?";
        // Deleting first makes each call replace the user's roles in this org instead of adding
        // duplicates; the user's roles in other orgs are not touched.
        DB.execute(DBRoute.basedata, deleteSql, new Object[]{userId, orgId});

        // One new id is generated per role and paired with it by index in the loop below.
        String[] newFids = DB.genStringIds("t_perm_userrole", roleIds.size());
        String fsource = "2";
        String fisincludesuborg = "0";
        String fdimtype = "bos_org";
        String sql = "insert into t_perm_userrole(fid,forgid,fuserid,froleid,fisincludesuborg,fsource,fdimtype) values (?,?,?,?,?,?,?)";
        List<Object[]> list = new ArrayList<>(roleIds.size());
        for (int i = 0; i < roleIds.size(); i++) {
            Object[] array = new Object[]{newFids[i], orgId, userId, roleIds.get(i), fisincludesuborg, fsource, fdimtype};
            list.add(array);
        }
        // The delete and this batch insert are separate statements, so a failing insert leaves the
        // user with no roles in this org.
        DB.executeBatch(DBRoute.basedata, sql, list);
    }

    /**
     * Looks up the enabled API services of three fixed apps, and adds the user to the api_users of
     * each service's authorization record. It creates the record when none exists for that
     * api_number.
     */
    private void addOpenServiceAuth(Long userId) {
        QFilter filter = new QFilter("appid", QCP.in, new String[]{"0QHC5B1PZ/Z3", "0QHC=8NRINCF", "0QHC8968SM1T"});
        QFilter status = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection serviceList = QueryServiceHelper.query("open_apiservice_new", "id,number", new QFilter[]{filter, status});
        if (!CollectionUtils.isEmpty(serviceList)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("open_apiauthorize");
            List<DynamicObject> objects = new ArrayList<>(serviceList.size());
            for (DynamicObject value : serviceList) {
                String apiNumber = value.getString("number");
                QFilter[] filters = new QFilter[]{new QFilter("api_number", QCP.equals, apiNumber)};
                DynamicObject object = QueryServiceHelper.queryOne("open_apiauthorize", "id,api_number", filters);
                if (object != null) {
                    // The queryOne row only holds id and api_number, so the record is reloaded by
                    // id to get the api_users collection that will be edited.
                    object = BusinessDataServiceHelper.loadSingle(object.get("id"), "open_apiauthorize");
                } else {
                    object = new DynamicObject(type);
                }
                DynamicObjectCollection userCollection = object.getDynamicObjectCollection("api_users");
                Long addUserId = getApiUsers(userCollection, userId);
                // A null id means the user is already authorized, so that record is not added to
                // the save list.
                if (addUserId != null) {
                    DynamicObject obj = userCollection.addNew();
                    obj.set("fbasedataid_id", addUserId);
                    object.set("api_number", apiNumber);
                    object.set("api_users", userCollection);
                    objects.add(object);
                }
            }
            if (!CollectionUtils.isEmpty(objects)) {
                // All changed or new authorization records are saved in one call.
                SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Returns null when the user already appears in the collection, otherwise returns userId as
     * the one to add.
     */
    private Long getApiUsers(DynamicObjectCollection userCollection, Long userId) {
        for (DynamicObject obj : userCollection) {
            Long user = obj.getLong("fbasedataid_id");
            if (user != null && user.equals(userId)) {
                return null;
            }
        }
        return userId;
    }
}
