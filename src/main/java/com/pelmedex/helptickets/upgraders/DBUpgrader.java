package com.pelmedex.helptickets.upgraders;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * One step of the database schema. The base step adds a column to the tickets table when it is
 * missing.
 */
public abstract class DBUpgrader {

    private final String column;
    private final String definition;

    protected DBUpgrader(String column, String definition) {
        this.column = column;
        this.definition = definition;
    }

    public boolean requiresUpgrade(DataSource source, boolean mysql, String db_name) throws SQLException {
        try (Connection db = source.getConnection(); ResultSet rs = db.getMetaData().getColumns(db_name, null, "tickets", column)) {
            return !rs.next();
        }
    }

    /**
     * @return Lines to log before upgrading, or null
     */
    public String[] getNotes() {
        return null;
    }

    public void upgrade(DataSource source, boolean mysql, String db_name) throws SQLException {
        execute(source, "ALTER TABLE `tickets` ADD COLUMN `" + column + "` " + definition);
    }

    protected static void execute(DataSource source, String... statements) throws SQLException {
        try (Connection db = source.getConnection(); Statement stmt = db.createStatement()) {
            for (String sql : statements) {
                if (!sql.trim().isEmpty()) stmt.execute(sql);
            }
        }
    }

}
