package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's database of entities: entity name to rows by id, in memory for one run. */
public class MemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new ConcurrentHashMap<>();

    private static Map<Long, DynamicObject> rows(String entityName) {
        return ENTITIES.computeIfAbsent(entityName, name -> new TreeMap<>());
    }

    /** Keeps a copy of the object; one without an id gets a new one, set on the object too. */
    public static synchronized void save(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0) {
            id = ID.genLongId();
        }
        obj.set("id", id);
        rows(obj.getDataEntityType().getName()).put(id, obj.copy());
    }

    /** Copies of the rows that meet every filter. */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entityName).values()) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i].test(row);
            }
            if (match) {
                found.add(row.copy());
            }
        }
        return found;
    }
}
