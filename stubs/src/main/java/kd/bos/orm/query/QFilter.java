package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's query filter: "=" and "in", compared by the values' text. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row meets this filter; a null value meets none, as in SQL. */
    public boolean test(DynamicObject row) {
        String text = row.getString(property);
        if (text == null) {
            return false;
        }
        if (QCP.in.equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.stream().anyMatch(v -> v != null && text.equals(String.valueOf(v)));
        }
        if (!QCP.equals.equals(cp)) {
            throw new UnsupportedOperationException(cp);
        }
        return value != null && text.equals(String.valueOf(value));
    }
}
