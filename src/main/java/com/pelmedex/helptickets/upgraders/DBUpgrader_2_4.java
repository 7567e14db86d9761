/*
 * Default 1 marks existing rows as already notified to their creators.
 */
package com.pelmedex.helptickets.upgraders;

/**
 * Adds the creator_notified column.
 */
public class DBUpgrader_2_4 extends DBUpgrader {

    public DBUpgrader_2_4() {
        super("creator_notified", "TINYINT NOT NULL DEFAULT 1");
    }

}
