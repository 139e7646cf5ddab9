package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.id.ID;

/**
 * Stand-in for the platform's database access: runs the SQL on an in-memory H2 database named after
 * the route (jdbc:h2:mem:basedata), which holds the platform's t_perm_userrole table.
 */
public class DB {
    private static Connection connection;

    private static synchronized Connection connect(DBRoute route) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getName() + ";DB_CLOSE_DELAY=-1");
            connection.createStatement().execute("create table if not exists t_perm_userrole(fid varchar(36) primary key,"
                    + " forgid bigint, fuserid bigint, froleid bigint, fisincludesuborg char(1), fsource char(1), fdimtype varchar(50))");
        }
        return connection;
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        executeBatch(route, sql, Collections.singletonList(params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = connect(route).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(ID.genLongId());
        }
        return ids;
    }
}
