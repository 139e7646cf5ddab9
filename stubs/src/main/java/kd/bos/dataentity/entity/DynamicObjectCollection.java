package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the platform's collection of data objects. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    /**
     * New rows here have a null entity type, unlike the platform, where they take the collection's
     * row type.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection();
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
