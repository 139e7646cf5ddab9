package kd.bos.permission.api;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the platform's user service: bos_user rows in the stand-in's store, usernames unique. */
public class UserService implements IUserService {
    @Override
    public void addOrUpdate(List<UserParam> params) {
        for (UserParam param : params) {
            Map<String, Object> data = param.getDataMap();
            Object username = data.get("username");
            DynamicObject[] sameName = BusinessDataServiceHelper.load("bos_user", "id", new QFilter("username", "=", username).toArray());
            if (Arrays.stream(sameName).anyMatch(other -> other.getLong("id") != param.getId())) {
                param.setSuccess(false);
                param.setMsg(String.format("用户名%s已被其他用户使用", username));
                continue;
            }
            DynamicObject user = param.getId() == 0 ? null : BusinessDataServiceHelper.loadSingle(param.getId(), "bos_user");
            if (user == null) {
                user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            }
            for (String name : new String[]{"number", "name", "username", "phone", "email"}) {
                user.set(name, data.get(name));
            }
            List<?> entries = (List<?>) data.get("entryentity");
            if (entries != null && !entries.isEmpty()) {
                user.set("dpt", ((Map<?, ?>) entries.get(0)).get("dpt"));
            }
            SaveServiceHelper.save(new DynamicObject[]{user});
            param.setId(user.getLong("id"));
            param.setSuccess(true);
        }
    }
}
