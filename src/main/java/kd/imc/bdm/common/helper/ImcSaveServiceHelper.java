/*
 * save and update do the same thing: each wraps the one object in an array and passes it to
 * SaveServiceHelper.save.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcSaveServiceHelper {

    public static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
