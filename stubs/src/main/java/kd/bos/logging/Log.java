package kd.bos.logging;

/** Stand-in for the platform's log: info lines to standard error, "{}" filled in order. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Always true here, whereas a platform log's answer follows its configured level.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String msg, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(msg, from, at).append(arg);
            from = at + 2;
        }
        System.err.println("INFO " + name + " - " + text.append(msg.substring(from)));
    }
}
