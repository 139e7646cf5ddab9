/*
 * Converts loosely typed field values to long, unwrapping a data object to its primary key first.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public class DynamicObjectUtil {

    // 数值、数字文本或数据对象的主键转为long，空值为0
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return 0L;
        }
        // Text is trimmed, so " 42 " gives 42, while non-numeric text throws
        // NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }
}
