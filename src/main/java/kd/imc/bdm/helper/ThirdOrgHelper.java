/*
 * Maps a third-party organization number to an internal one, checking the cache first and then the
 * bdm_third_org table; found matches are cached for a day.
 */
package kd.imc.bdm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;

public class ThirdOrgHelper {

    private static final String THIRD_ORG_CACHE = "THIRD_ORG_CACHE";

    public static String getOrgNumberByThirdOrgNumber(String thirdOrgNumber) {
        // The key is the prefix joined directly to the input, e.g. "THIRD_ORG_CACHE" + "A1".
        String orgNumber = CacheHelper.get(THIRD_ORG_CACHE + thirdOrgNumber);
        // A blank cached value counts as a miss and falls through to the query.
        if (StringUtils.isNotBlank(orgNumber)) {
            return orgNumber;
        }
        QFilter idFilter = new QFilter("third_org_no", "=", thirdOrgNumber);
        DynamicObject thirdOrg = QueryServiceHelper.queryOne("bdm_third_org", "org_no", idFilter.toArray());
        if (thirdOrg == null) {
            // An unknown number comes back unchanged and is not cached, so each such call queries
            // again.
            return thirdOrgNumber;
        }
        String orgNo = thirdOrg.getString("org_no");
        // cache the mapping for one day
        CacheHelper.put(THIRD_ORG_CACHE + thirdOrgNumber, orgNo, 86400);
        return orgNo;
    }

}
