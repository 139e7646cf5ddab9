package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource manager: one language, the text as written. */
public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
