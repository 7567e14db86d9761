/*
 * Each test prepares config files or database rows in a temporary directory and starts the console
 * host in its own JVM on the test classpath. It feeds the host a script of lines such as "join",
 * "op", "<player> /command", "sleep" and "msg", then checks everything printed. The whole script
 * is written up front and stdin is closed, so the host must exit by itself with status 0. Helpers
 * read and write under plugins/HelpTickets and run SQL straight on the SQLite file, which lets
 * tests fake old schemas and aged rows. The MySQL tests need a reachable local MySQL server with
 * that database and account.
 */
package com.pelmedex.helptickets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the console host of stubs/, as a user would, one job a test.
 */
class HelpTicketsTest {

    /**
     * Connection settings for the local MySQL server, spliced between braces into config.json; one
     * test removes its db_name entry.
     */
    private static final String MYSQL = "\"use_mysql\": true, \"db_host\": \"localhost\", \"db_port\": 3306, \"db_name\": \"helptickets\", \"db_username\": \"helptickets\", \"db_password\": \"helptickets\"";
    /**
     * Admin is the only operator, and the tests send every staff subcommand as Admin.
     */
    private static final String PLAYERS = "join Alice\njoin Bob\njoin Admin\nop Admin\n";

    @TempDir
    Path dir;

    /** Feeds the lines to a new host in dir and gives all it printed. */
    private String run(String input) throws Exception {
        // The working directory is dir, so plugins/HelpTickets resolves inside the temporary
        // folder. Stderr is merged, so warnings and stack traces land in out.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "org.bukkit.plugin.java.ConsoleHost").directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the script is what lets the host reach the end of its input.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Blocks until the host closes its output, so every line, including those from other
        // threads, has been collected.
        String out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
        // On a non-zero exit status the failure message is the whole output.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    private void write(String path, String text) throws Exception {
        File file = dir.resolve("plugins/HelpTickets/" + path).toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(dir.resolve("plugins/HelpTickets/" + path)), StandardCharsets.UTF_8);
    }

    private void sqlite(String sql) throws SQLException {
        // The same file the plugin uses in SQLite mode, so rows changed here are what the next run
        // sees.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/HelpTickets/tickets.db"))) {
            db.createStatement().executeUpdate(sql);
        }
    }

    /** The update check warns from its own thread, so its line may fall between lines of a command. */
    private static void assertHas(String out, String... parts) {
        // Drops any line carrying the update warning: "A\nwarn\nB" becomes "A\nB", so a part
        // spanning A and B still matches. Both forms are tried.
        String without_update = out.replaceAll("\n[^\n]*Could not check for updates[^\n]*", "");
        for (String part : parts) assertTrue(out.contains(part) || without_update.contains(part), "no \"" + part + "\" in:\n" + out);
    }

    // Start, config, language, reload, update check

    @Test
    void startsAnswersAndStops() throws Exception {
        // The sleep gives the update thread time to print; the test expects that check to fail.
        String out = run("join Alice\nAlice /ticket\nsleep 1\n");
        assertHas(out, "SQLite database initialized", "Database requires upgrade: DBUpgrader_0_0", "[Alice] [HelpTickets] Usage: /ticket create", "WARNING: Could not check for updates");
        // A tab followed by "at " would mean a stack trace was printed.
        assertFalse(out.contains("\tat "), out);
        // The language file is copied out of the bundled resources on first start.
        assertHas(read("languages/en_US.json"), "page_too_low");
    }

    @Test
    void configNodesAreWrittenBack() throws Exception {
        // Only one key is given; an empty run starts and stops the plugin, and it must write the
        // missing defaults while keeping the given value.
        write("config.json", "{\"check_updates\": false}");
        run("");
        assertHas(read("config.json"), "\"keep_tickets_for\": 5", "\"language\": \"en_US\"", "\"reminder_interval\": 6000", "\"check_updates\": false");
    }

    @Test
    void unknownLanguageFallsBackAndReferencesResolve() throws Exception {
        // The first run creates en_US.json, so there is a file to edit.
        run("");
        write("config.json", "{\"language\": \"xx_XX\"}");
        // Replaces the first "usage" value with a colour code and a reference, which must print as
        // "See [HelpTickets]".
        write("languages/en_US.json", read("languages/en_US.json").replaceFirst("\"usage\": \"[^\"]*\"", "\"usage\": \"&aSee %plugin.prefix%\""));
        // A line with no player name runs as the console.
        assertHas(run("/ticket\n"), "Missing translation file: xx_XX.json", "Defaulting to en_US", "[console] [HelpTickets] See [HelpTickets]");
    }

    @Test
    void reloadKeepsCommandsAndReminders() throws Exception {
        write("config.json", "{\"reminder_interval\": 20}");
        // "[Alice] [HelpTickets] #1" can only come from a reminder after the reload, which shows
        // the reminder timer survived it.
        String out = run(PLAYERS + "Alice /ticket create help\nAdmin /ticket reload\nAdmin /ticket close 1\nsleep 1.5\n");
        assertHas(out, "[Admin] [HelpTickets] HelpTickets reloaded", "[Admin] [HelpTickets] Ticket #1 closed", "[Alice] [HelpTickets] #1");
    }

    // Tickets

    @Test
    void openListFilterAndPage() throws Exception {
        // Ten tickets: Alice's #1 through /helpop, then Bob's #2 to #10.
        StringBuilder input = new StringBuilder(PLAYERS + "Alice /helpop my house burned\nBob /ticket create griefers at spawn\n");
        for (int i = 0; i < 8; i++) input.append("Bob /ticket create more\n");
        // Raising #2 to HIGH makes it sort before #1 in the listings.
        input.append("Admin /ticket priority 2 HIGH\nAdmin /ticket list\nAdmin /ticket list 2\nAdmin /ticket list creator:Alice\nAdmin /ticket list priority:high\nAdmin /ticket list phrase:burn\nAdmin /ticket list 3\n");
        String out = run(input.toString());
        // Page 2 starts at #10, page 3 does not exist, and the creator, priority and phrase
        // filters each leave a single page.
        assertHas(out, "[Alice] [HelpTickets] Your ticket #1 has been opened", "[Bob] [HelpTickets] Your ticket #2 has been opened", "[Admin] [HelpTickets] Alice opened ticket #1", "[Admin] [HelpTickets] Bob opened ticket #2",
                "Open tickets, page 1 of 2\n[Admin] [HelpTickets] #2: OPEN\n[Admin] [HelpTickets] #1: OPEN", "Open tickets, page 2 of 2\n[Admin] [HelpTickets] #10: OPEN\n", "There are only 2 pages",
                "[Admin] [HelpTickets] Open tickets, page 1 of 1\n[Admin] [HelpTickets] #1: OPEN\n[Admin] [HelpTickets] Open tickets, page 1 of 1\n[Admin] [HelpTickets] #2: OPEN\n[Admin] [HelpTickets] Open tickets, page 1 of 1\n[Admin] [HelpTickets] #1: OPEN\n");
    }

    @Test
    void handleTickets() throws Exception {
        // date_format is also used below to build today's date, which the view's "last updated"
        // must match.
        write("config.json", "{\"date_format\": \"yyyy/MM/dd\"}");
        String out = run(PLAYERS + "Alice /ticket create one\nBob /ticket create two\nAlice /ticket create three\n"
                + "Admin /ticket assign 1 Admin\nAdmin /ticket priority 1 low\nAdmin /ticket close 3\nAdmin /ticket list\nAdmin /ticket archive\n"
                + "Bob /ticket view 2\nBob /ticket view 1\nBob /ticket list\nAdmin /ticket view 1\n");
        // Bob may view his own #2 but not #1, and his unfiltered list holds only #2.
        assertHas(out, "[Admin] [HelpTickets] Open tickets, page 1 of 1\n[Admin] [HelpTickets] #2: OPEN\n[Admin] [HelpTickets] #1: IN_PROGRESS\n[Admin] [HelpTickets] Archived tickets, page 1 of 1\n[Admin] [HelpTickets] #3: CLOSED\n",
                "[Bob] [HelpTickets] Ticket #2: OPEN, priority NORMAL\n[Bob] [HelpTickets] By Bob, assigned to nobody", "[Bob] [HelpTickets] You may not do that\n[Bob] [HelpTickets] Open tickets, page 1 of 1\n[Bob] [HelpTickets] #2: OPEN\n[Admin]",
                "[Admin] [HelpTickets] Ticket #1: IN_PROGRESS, priority LOW\n[Admin] [HelpTickets] By Alice, assigned to Admin, last updated " + new SimpleDateFormat("yyyy/MM/dd").format(new Date()), "[Admin] [HelpTickets] one");
    }

    @Test
    void badInputChangesNothing() throws Exception {
        // Every line must fail without changing anything; the final list proves #1 is still OPEN.
        String out = run(PLAYERS + "Alice /ticket create one\nAlice /ticket create\n/ticket create x\nAlice /ticket close 1\nAdmin /ticket view x\nAdmin /ticket close 9\nAdmin /ticket priority 1 URGENT\n"
                + "Admin /ticket assign 1 Nobody\nAdmin /ticket list 0\nAdmin /ticket list creator:Nobody\nAdmin /ticket list foo:bar\nAdmin /ticket archive\nAdmin /ticket bogus\nAdmin /ticket list\n");
        // The three adjacent lines come from assign to Nobody, list 0 and list creator:Nobody, in
        // that order.
        assertHas(out, "[Alice] [HelpTickets] Describe your problem", "[console] [HelpTickets] Only players can open tickets", "[Alice] [HelpTickets] You may not do that", "[Admin] [HelpTickets] Expected a number, not 'x'",
                "[Admin] [HelpTickets] There is no ticket #9", "[Admin] [HelpTickets] The priority must be HIGH, NORMAL or LOW", "[Admin] [HelpTickets] Nobody has never played here\n[Admin] [HelpTickets] The page number must be at least 1\n[Admin] [HelpTickets] Nobody has never played here",
                "[Admin] [HelpTickets] Unknown filter 'foo:bar'", "[Admin] [HelpTickets] There are no archived tickets", "[Admin] [HelpTickets] Usage:", "[Admin] [HelpTickets] #1: OPEN");
    }

    @Test
    void helpopOnlyWhenOverridden() throws Exception {
        write("config.json", "{\"override_helpop\": false}");
        // With the override off, /helpop is left to the server, which does not know it.
        assertHas(run("join Alice\nAlice /helpop hi\n"), "[Alice] Unknown command.");
    }

    // Database

    @Test
    void sqliteUpgradesOnceAndKeepsOldRows() throws Exception {
        // Builds the four-column table before the first start, so only the later upgrade steps
        // should run.
        dir.resolve("plugins/HelpTickets").toFile().mkdirs();
        sqlite("CREATE TABLE `tickets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `creator_id` VARCHAR(36) NOT NULL, `message` TEXT NOT NULL, `status` VARCHAR(16) NOT NULL)");
        // This row lacks every later column, so the upgrades must fill them for it to list as
        // OPEN.
        sqlite("INSERT INTO `tickets` (`creator_id`, `message`, `status`) VALUES ('10920508-d5d8-3eed-93d2-92f193afe7d7', 'old', 'OPEN')");
        String out = run(PLAYERS + "Admin /ticket list\n");
        assertFalse(out.contains("DBUpgrader_0_0"), out);
        assertHas(out, "Database requires upgrade: DBUpgrader_2_0", "DBUpgrader_2_1", "DBUpgrader_2_4", "Database requires upgrade: DBUpgrader_2_11", "[Admin] [HelpTickets] #1: OPEN");
        // A second start finds every column present and runs no step.
        assertFalse(run("").contains("requires upgrade"));
    }

    @Test
    void mysqlStoresAndLists() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/helptickets", "helptickets", "helptickets")) {
            // Dropping the table makes DBUpgrader_0_0 run from schema_blank.sql.
            db.createStatement().executeUpdate("DROP TABLE IF EXISTS `tickets`");
        }
        write("config.json", "{" + MYSQL + "}");
        String out = run(PLAYERS + "Alice /ticket create on mysql\nAdmin /ticket close 1\nAdmin /ticket archive\n");
        assertHas(out, "MySQL database initialized", "Database requires upgrade: DBUpgrader_0_0", "DBUpgrader_2_11", "[Alice] [HelpTickets] Your ticket #1", "[Admin] [HelpTickets] #1: CLOSED");
        // The test never writes this file, so the plugin must have written it.
        assertHas(read("schema_blank.sql"), "CREATE TABLE");
    }

    @Test
    void mysqlWithoutNameIsNotOperational() throws Exception {
        // Removes only db_name from the MySQL settings.
        write("config.json", "{" + MYSQL.replace("\"db_name\": \"helptickets\", ", "") + "}");
        assertHas(run("join Alice\nAlice /ticket list\n"), "Configuration entry \"db_name\" must be set", "[Alice] [HelpTickets] HelpTickets is not operational");
    }

    // Reminders and purge

    @Test
    void creatorsHearOfChangedTickets() throws Exception {
        write("config.json", "{\"reminder_interval\": 40}");
        String out = run("join Admin\nop Admin\nAlice /ticket create one\nAdmin /ticket close 1\njoin Alice\nsleep 2.5\nAlice /ticket view 1\njoin Alice\nsleep 2.5\n");
        assertHas(out, "[Alice] [HelpTickets] Your tickets have been updated:\n[Alice] [HelpTickets] #1\n[Alice] [HelpTickets] See them with /ticket view <id>");
        // Exactly two notices are expected across the whole run.
        assertEquals(2, out.split("Your tickets have been updated").length - 1, out);
        write("config.json", "{\"reminder_interval\": 0}");
        // With the interval at 0, exactly one notice is expected.
        assertEquals(1, run("join Admin\nop Admin\nAdmin /ticket priority 1 HIGH\njoin Alice\nsleep 2.5\n").split("Your tickets have been updated").length - 1);
    }

    @Test
    void oldArchivedTicketsArePurgedOnlyWhenNotArchived() throws Exception {
        run("join Admin\nop Admin\nAdmin /ticket create old\nAdmin /ticket close 1\n");
        // Ages the closed ticket by ten days, past keep_tickets_for.
        sqlite("UPDATE `tickets` SET `last_updated`=datetime('now', '-10 days')");
        write("config.json", "{\"archive_tickets\": true, \"keep_tickets_for\": 5}");
        // While archiving is on, the aged ticket is kept.
        assertHas(run("sleep 1\n/ticket archive\n"), "#1: CLOSED");
        write("config.json", "{\"archive_tickets\": false, \"keep_tickets_for\": 5}");
        // With archiving off, the same ticket is purged at start, and the sleep gives the purge
        // time to finish.
        assertHas(run("sleep 1\n/ticket archive\n"), "Purged 1 old archived tickets", "There are no archived tickets");
    }

    // Forge clients

    @Test
    void forgeBrandAndModsShowInView() throws Exception {
        // Each msg line delivers a plugin message as hex from that client; only Alice's brand
        // leads to a handshake and a mod list.
        String out = run(PLAYERS + "msg Alice MC|Brand 09666d6c2c666f726765\nmsg Bob MC|Brand 0776616e696c6c61\nmsg Alice FML|HS 0202036a656505342e382e3008666f7263656d6f6405392e302e31\n"
                + "Alice /ticket create crash\nAdmin /ticket reload\nAdmin /ticket view 1\n");
        // The host prints outgoing messages in hex, so the first part is the ServerHello sent to
        // Alice. Viewing after a reload shows the recorded brand and mods survive it.
        assertHas(out, "[Alice <- FML|HS] 000200000000", "[Admin] [HelpTickets] Client: fml,forge\n[Admin] [HelpTickets] Mods: jee 4.8.0, forcemod 9.0.1");
        // Bob's brand gets no handshake, so nothing is sent to him.
        assertFalse(out.contains("[Bob <- "), out);
    }

}
