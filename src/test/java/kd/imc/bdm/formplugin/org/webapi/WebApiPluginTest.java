/*
 * Calls the org, user and org-switch web API plugins directly with JSON maps, then checks what
 * they stored through the query helpers and, for role grants, through an H2 table. Each test
 * builds its data from its own prefix (AO, AT, SK, US, SW, CH, MS, MK), so rows from different
 * tests never match the same numbers. The one RequestContext is shared, and the switch test
 * changes its org. Codes are compared as text: "0000" means success, "0001" means absent or empty
 * input, and "0002" means rejected content.
 */
package kd.imc.bdm.formplugin.org.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.helper.ThirdOrgHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebApiPluginTest {

    /**
     * Sets the context user and org, then seeds the two roles and three enabled API services that
     * the user test looks up.
     */
    @BeforeAll
    static void platform() {
        RequestContext.get().setUserId(1L);
        RequestContext.get().setOrgId(100000L);
        save("perm_role", "number", "t_admin");
        save("perm_role", "number", "t_clerk");
        // Each service is numbered t_api_<appid>, the number under which the user test finds its
        // open_apiauthorize row.
        for (String appid : new String[]{"0QHC5B1PZ/Z3", "0QHC=8NRINCF", "0QHC8968SM1T"}) {
            save("open_apiservice_new", "number", "t_api_" + appid, "appid", appid, "enable", "1");
        }
    }

    /**
     * Takes alternating field names and values, so save("perm_role", "number", "t_admin") sets
     * number to t_admin.
     */
    private static DynamicObject save(String entityName, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObjectCollection rows(String entityName, String field, Object value) {
        return QueryServiceHelper.query(entityName, "*", new QFilter(field, "=", value).toArray());
    }

    /**
     * Asserts exactly one match. This is also how the tests check that a repeated call stored no
     * duplicate.
     */
    private static DynamicObject row(String entityName, String field, Object value) {
        DynamicObjectCollection rows = rows(entityName, field, value);
        assertEquals(1, rows.size(), entityName + " " + field + "=" + value);
        return rows.get(0);
    }

    /**
     * Fastjson accepts the single-quoted strings and unquoted keys used in these bodies.
     */
    private static Map<String, Object> json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Sends one tenant with one org, every value built from the prefix: "AO" gives AO-T, AO-OU,
     * AO-TAX and clientId AO-client-01.
     */
    private static ApiResult addOrg(String no) {
        return new AddOrgWebApiPlugin().doCustomService(json("{tenantNo:'" + no + "-T',tenantName:'" + no + " Group',orgs:[{taxNo:'"
                + no + "-TAX',name:'" + no + " Org',ouNo:'" + no + "-OU',clientId:'" + no + "-client-01',clientSecret:'"
                + no + "-secret-02',encKey:'" + no + "-enc-03',licenseSet:['0','1']}]}"));
    }

    /**
     * Org A carries its own client credentials and org B carries none, so the two credential
     * sources can be told apart. Returns the org mapped to <prefix>-A.
     */
    private static long addSkyOrg(String no) {
        ApiResult result = new AddSkyOrgWebApiPlugin().doCustomService(json("{tenantNo:'" + no + "-T',tenantName:'" + no
                + " Tenant',clientId:'" + no + "-tenant-client',clientSecret:'" + no + "-tenant-secret',encryptKey:'" + no
                + "-tenant-enc',orgs:[{taxNo:'" + no + "-TAX',name:'" + no + " Tax',orgNo:'" + no + "-A',orgName:'" + no
                + "_A',clientId:'" + no + "-a-client',clientSecret:'" + no + "-a-secret'},{taxNo:'" + no + "-TAX2',name:'"
                + no + " Tax2',orgNo:'" + no + "-B',orgName:'" + no + "_B'}]}"));
        assertEquals("0000", result.getErrorCode());
        return row("bdm_third_org", "third_org_no", no + "-A").getLong("orgid");
    }

    @Test
    void addOrgWritesOrgTaxSubjectClientAndPermissions() {
        ApiResult result = addOrg("AO");
        assertEquals("0000", result.getErrorCode());
        long rootId = row("bos_org", "number", "AO-T").getLong("id");
        assertEquals(rootId, result.getData());
        long orgId = row("bos_org", "number", "AO-OU").getLong("id");
        DynamicObject bdmOrg = row("bdm_org", "id", orgId);
        // The long number joins the root and org ids with a dot, so root 5 and org 7 give "5.7".
        assertEquals(rootId + "." + orgId, bdmOrg.getString("longnumber"));
        DynamicObject epInfo = row("bdm_enterprise_baseinfo", "number", "AO-TAX");
        assertEquals(orgId, epInfo.getLong("org"));
        assertEquals(epInfo.getLong("id"), bdmOrg.getLong("epinfo"));
        DynamicObject client = row("er_bd_kdinvoicecloudcfg", "org", orgId);
        // The credentials are stored masked: the first two and last two characters are kept around
        // four stars, so AO-client-01 becomes AO****01.
        assertEquals("AO****01", client.getString("clients"));
        assertEquals("AO****02", client.getString("clientkey"));
        List<String> permissions = new ArrayList<>();
        // Appends each row's status and sorts the list, so the check ignores row order.
        rows("bdm_org_permission", "org", orgId).forEach(p -> permissions.add(p.getString("permissionno") + p.getString("status")));
        permissions.sort(null);
        assertEquals("[collect_invoice_service1, issue_invoice_service1]", permissions.toString());
    }

    @Test
    void addOrgTwiceAddsNothingTwice() {
        // The repeated call must also succeed; each row() below then asserts a single match.
        addOrg("AT");
        assertEquals("0000", addOrg("AT").getErrorCode());
        long orgId = row("bos_org", "number", "AT-OU").getLong("id");
        row("bos_org", "number", "AT-T");
        row("bdm_org", "id", orgId);
        row("bdm_enterprise_baseinfo", "number", "AT-TAX");
        row("er_bd_kdinvoicecloudcfg", "org", orgId);
        assertEquals(2, rows("bdm_org_permission", "org", orgId).size());
    }

    @Test
    void addSkyOrgMapsCallerOrgUnderTaxOrg() {
        long orgId = addSkyOrg("SK");
        DynamicObject org = row("bos_org", "id", orgId);
        // Org A's number must equal the org_no in its mapping, and its parent must be the org
        // numbered tax_ plus the tax number.
        assertEquals(row("bdm_third_org", "third_org_no", "SK-A").getString("org_no"), org.getString("number"));
        assertEquals(row("bos_org", "number", "tax_SK-TAX").getLong("id"), org.getLong("parent"));
        assertEquals("SK-a-client", row("er_bd_kdinvoicecloudcfg", "org", orgId).getString("client_id"));
        long orgB = row("bdm_third_org", "third_org_no", "SK-B").getLong("orgid");
        // Org B has no client of its own, so it is expected to carry the tenant's client id.
        assertEquals("SK-tenant-client", row("er_bd_kdinvoicecloudcfg", "org", orgB).getString("client_id"));
    }

    @Test
    void addUserGrantsRolesPerOrgAndAuthorisesApis() throws Exception {
        long extOrg = addSkyOrg("US");
        long taxOrg = row("bos_org", "number", "tax_US-TAX").getLong("id");
        // E1 gets two roles at the tax org and one at external number US-A. E2 repeats phone
        // 139US, which is E1's username, and is expected to be refused.
        ApiResult result = new AddUserWebApiPlugin().doCustomService(json("{employees:[{number:'US-E1',name:'U One',phone:'139US',"
                + "ouNos:[{ouNo:'tax_US-TAX',roleNos:['t_admin','t_clerk']},{ouNo:'US-A',roleNos:['t_clerk']}]},"
                + "{number:'US-E2',name:'U Two',phone:'139US'}]}"));
        JSONArray employees = (JSONArray) result.getData();
        JSONObject added = employees.getJSONObject(0);
        assertEquals(Boolean.TRUE, added.get("success"));
        long userId = added.getLongValue("userId");
        assertEquals(userId, row("bos_user", "username", "139US").getLong("id"));
        // The department is expected to be the tax org, the first one listed.
        assertEquals(taxOrg, row("bos_user", "number", "US-E1").getLong("dpt"));
        List<String> grants = new ArrayList<>();
        // Grants are read straight from t_perm_userrole in the in-memory H2 database, opened by
        // the same name.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:basedata");
             ResultSet rs = db.createStatement().executeQuery("select forgid, froleid from t_perm_userrole where fuserid=" + userId)) {
            while (rs.next()) {
                grants.add(rs.getLong(1) + ":" + rs.getLong(2));
            }
        }
        long admin = row("perm_role", "number", "t_admin").getLong("id");
        long clerk = row("perm_role", "number", "t_clerk").getLong("id");
        grants.sort(null);
        List<String> expected = new ArrayList<>();
        // US-A resolves to extOrg, so three grants are expected in all: both roles at the tax org
        // and clerk at the external org.
        expected.add(taxOrg + ":" + admin);
        expected.add(taxOrg + ":" + clerk);
        expected.add(extOrg + ":" + clerk);
        expected.sort(null);
        assertEquals(expected, grants);
        for (String appid : new String[]{"0QHC5B1PZ/Z3", "0QHC=8NRINCF", "0QHC8968SM1T"}) {
            DynamicObject auth = row("open_apiauthorize", "api_number", "t_api_" + appid);
            assertTrue(auth.getDynamicObjectCollection("api_users").stream().anyMatch(u -> u.getLong("fbasedataid_id") == userId));
        }
        // The refused employee comes back with success false and a message, and no user row is
        // saved for it.
        JSONObject refused = employees.getJSONObject(1);
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertNotNull(refused.get("message"));
        assertTrue(rows("bos_user", "number", "US-E2").isEmpty());
    }

    @Test
    void switchOrgByCallerOrgNumber() {
        long orgId = addSkyOrg("SW");
        // SW-A is the caller's org number, and the context must switch to the org it maps to.
        ApiResult result = new SwitchOrgWebApiPlugin().doCustomService(json("{orgNumber:'SW-A'}"));
        assertEquals("0000", result.getErrorCode());
        assertEquals(orgId, RequestContext.get().getOrgId());
        // An unknown number gives "0002" and leaves the context org unchanged.
        assertEquals("0002", new SwitchOrgWebApiPlugin().doCustomService(json("{orgNumber:'SW-NONE'}")).getErrorCode());
        assertEquals(orgId, RequestContext.get().getOrgId());
    }

    @Test
    void pluginsRefuseMissingInput() {
        assertEquals("0001", new AddOrgWebApiPlugin().doCustomService(null).getErrorCode());
        assertEquals("0001", new AddOrgWebApiPlugin().doCustomService(json("{tenantNo:''}")).getErrorCode());
        assertEquals("0001", new AddSkyOrgWebApiPlugin().doCustomService(json("{tenantNo:''}")).getErrorCode());
        assertEquals("0001", new SwitchOrgWebApiPlugin().doCustomService(null).getErrorCode());
        AddUserWebApiPlugin addUser = new AddUserWebApiPlugin();
        assertEquals("0001", addUser.doCustomService(json("{employees:[]}")).getErrorCode());
        // An employee lacking a number or a name fails the whole call with "0002".
        assertEquals("0002", addUser.doCustomService(json("{employees:[{name:'No Number'}]}")).getErrorCode());
        assertEquals("0002", addUser.doCustomService(json("{employees:[{number:'RF-E1'}]}")).getErrorCode());
        assertTrue(rows("bos_user", "number", "RF-E1").isEmpty());
    }

    @Test
    void maskHidesAllButTheEnds() {
        // Four characters come back unchanged, while six characters keep two at each end around
        // four stars.
        assertEquals("abcd", AddorgService.mask("abcd"));
        assertEquals("ab****ef", AddorgService.mask("abcdef"));
    }

    @Test
    void thirdOrgMappingIsCachedAndUnmappedNumberComesBack() {
        DynamicObject mapping = save("bdm_third_org", "third_org_no", "CH-EXT", "org_no", "CH-1");
        assertEquals("CH-1", ThirdOrgHelper.getOrgNumberByThirdOrgNumber("CH-EXT"));
        mapping.set("org_no", "CH-2");
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        // The mapping changed after the first lookup, yet CH-1 still comes back, so the first
        // answer is cached. An unmapped number is returned as given.
        assertEquals("CH-1", ThirdOrgHelper.getOrgNumberByThirdOrgNumber("CH-EXT"));
        assertEquals("CH-NONE", ThirdOrgHelper.getOrgNumberByThirdOrgNumber("CH-NONE"));
    }

    @Test
    void secretsAreMaskedInTheLog() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Log writes info lines to standard error, so capturing it captures the plugins' log. The
        // finally block restores the stream even if a call fails.
        System.setErr(new PrintStream(log, true));
        try {
            addOrg("MS");
            addSkyOrg("MK");
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        assertTrue(text.contains("MS-client-01") && text.contains("MK-a-client"), text);
        // Client ids must appear in the log, but no secret or encryption key may appear in full.
        for (String secret : new String[]{"MS-secret-02", "MS-enc-03", "MK-tenant-secret", "MK-tenant-enc", "MK-a-secret"}) {
            assertFalse(text.contains(secret), secret);
        }
    }
}
