/*
 * First schema step, which creates the tickets table. On SQLite it creates only id, creator_id,
 * message and status, and the later steps add the other columns. On MySQL it runs the statements
 * of schema_blank.sql from the plugin's data folder.
 */
package com.pelmedex.helptickets.upgraders;

import com.pelmedex.helptickets.HelpTickets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Creates the tickets table, on MySQL from the saved schema_blank.sql.
 */
public class DBUpgrader_0_0 extends DBUpgrader {

    public DBUpgrader_0_0() {
        super(null, null);
    }

    @Override
    public void upgrade(DataSource source, boolean mysql, String db_name) throws SQLException {
        if (!mysql) {
            execute(source, "CREATE TABLE `tickets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `creator_id` VARCHAR(36) NOT NULL, `message` TEXT NOT NULL, `status` VARCHAR(16) NOT NULL)");
            return;
        }
        try {
            File schema = new File(HelpTickets.getInstance().getDataFolder(), "schema_blank.sql");
            // Splitting on every ';' means the file may hold semicolons only between statements;
            // execute skips the blank piece after the last one.
            execute(source, new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8).split(";"));
        } catch (IOException e) {
            // Wrapped, so callers handle one exception type for every step.
            throw new SQLException("Cannot read schema_blank.sql", e);
        }
    }

}
