package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Example host, a stand-in for the platform's part: signs in as user 1 at the root org, loads stubs/seed.json,
 * then reads "&lt;plugin class's simple name&gt; &lt;JSON body&gt;" per line of standard input, calls that web API
 * plugin and prints its result as one line of JSON. State lasts for the whole run.
 */
public class PluginHost {
    public static void main(String[] args) throws Exception {
        RequestContext.get().setUserId(1L);
        RequestContext.get().setOrgId(OrgUnitServiceHelper.getRootOrgId());
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        for (String entityName : seed.keySet()) {
            for (Object row : seed.getJSONArray(entityName)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
                ((Map<?, ?>) row).forEach((name, value) -> obj.set((String) name, value));
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                out.println(JSON.toJSONString(call(line.trim())));
            }
        }
    }

    private static ApiResult call(String line) {
        String[] parts = line.split("\\s+", 2);
        try {
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName("kd.imc.bdm.formplugin.org.webapi." + parts[0])
                    .getDeclaredConstructor().newInstance();
            return plugin.doCustomService(parts.length > 1 ? JSON.parseObject(parts[1]) : null);
        } catch (Exception e) {
            ApiResult result = new ApiResult();
            result.setErrorCode(e instanceof KDException ? ((KDException) e).getErrorCode().getCode() : "500");
            result.setMessage(e.toString());
            return result;
        }
    }
}
