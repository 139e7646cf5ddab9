package kd.bos.orm.util;

/** Stand-in for the platform's string utilities: hands on to commons-lang3. */
public class StringUtils {
    public static boolean isEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isEmpty(cs);
    }
}
