package kd.bos.db;

/** Stand-in for the platform's database routes. */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
