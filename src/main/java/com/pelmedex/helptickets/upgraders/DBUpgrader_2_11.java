package com.pelmedex.helptickets.upgraders;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Adds the last_updated column; rows from before it count as updated now.
 */
public class DBUpgrader_2_11 extends DBUpgrader {

    public DBUpgrader_2_11() {
        super("last_updated", "DATETIME");
    }

    @Override
    public void upgrade(DataSource source, boolean mysql, String db_name) throws SQLException {
        super.upgrade(source, mysql, db_name);
        execute(source, "UPDATE `tickets` SET `last_updated`=CURRENT_TIMESTAMP");
    }

}
