/*
 * Default 1 is NORMAL's ordinal, so existing rows become normal priority.
 */
package com.pelmedex.helptickets.upgraders;

/**
 * Adds the priority column.
 */
public class DBUpgrader_2_0 extends DBUpgrader {

    public DBUpgrader_2_0() {
        super("priority", "INT NOT NULL DEFAULT 1");
    }

}
