package com.pelmedex.helptickets.upgraders;

/**
 * Adds the assignee_id column.
 */
public class DBUpgrader_2_1 extends DBUpgrader {

    public DBUpgrader_2_1() {
        super("assignee_id", "VARCHAR(36)");
    }

}
