package kd.bos.dataentity.utils;

/** Stand-in for the platform's string utilities: hands on to commons-lang3. */
public class StringUtils {
    public static boolean isNotBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
    }
}
