package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** Stand-in for the platform's web API plugin interface. */
public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
