package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's query service: copies from the stand-in's store; the field list is ignored. */
public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, fields, filters);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(MemoryStore.find(entityName, filters));
        return rows;
    }

    /**
     * orderBy is ignored here, unlike the platform's sort; keys come in ascending id order, at
     * most top.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemoryStore.find(entityName, filters)) {
            if (ids.size() < top) {
                ids.add(row.getPkValue());
            }
        }
        return ids;
    }
}
