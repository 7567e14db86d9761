/*
 * Bukkit plugin entry point that builds and tears down the plugin's shared state. That state is a
 * JSON config, a translated message table, two commands, a SQLite or MySQL data source brought up
 * to date by an ordered list of upgraders, and Forge plugin-channel listeners. onLoad runs
 * construct; onEnable then registers the join listener, schedules the repeating tasks and saves
 * the config, and onDisable runs destruct. reload runs destruct, construct and scheduleTasks in
 * that order. The data source and the plugin instance are static, so other classes reach them
 * through getDataSource and getInstance, and the nested Language class resolves, colours and
 * caches message text.
 */
package com.pelmedex.helptickets;

import com.pelmedex.helptickets.channels.ForgeMessageListener;
import com.pelmedex.helptickets.ticket.TicketManager;
import com.pelmedex.helptickets.upgraders.DBUpgrader;
import com.pelmedex.helptickets.upgraders.DBUpgrader_0_0;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_0;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_1;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_11;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_4;
import com.pelmedex.utils.SpigotPluginUpdater;
import com.pelmedex.utils.command.CommandRegister;
import com.pelmedex.utils.json.JsonConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class HelpTickets extends JavaPlugin {

    /**
     * Bukkit creates the plugin once, and storing it here lets static helpers such as getInstance
     * and formatMessage reach it from the moment it exists.
     */
    public HelpTickets() {
        instance = this;
    }

    /**
     * @see org.bukkit.plugin.Plugin#onLoad()
     */
    @Override
    public void onLoad() {
        // operational stays false when construct fails, for example when a required MySQL setting
        // is missing, and callers read that through isOperational.
        operational = construct();
    }

    /**
     * @see org.bukkit.plugin.java.JavaPlugin#onEnable()
     */
    @Override
    public void onEnable() {
        // The config loaded in onLoad is saved below, so it has all the configuration gets
        if (config.getNode("check_updates", boolean.class, true)) new SpigotPluginUpdater(this, 37234);

        // Register events
        getServer().getPluginManager().registerEvents(new PlayerListener(), this);

        // Tasks are scheduled here rather than in construct, which is why reload calls
        // scheduleTasks itself after construct.
        scheduleTasks();

        // Save the config, for any new gets
        config.saveConfig();
    }

    /**
     * Schedules the repeating processes, which destruct cancels.
     */
    private void scheduleTasks() {
        // Schedule repeating processes
        getServer().getScheduler().scheduleAsyncRepeatingTask(this, new TicketManager.ArchiveRemover(), 0, 6000);

        // Intervals are in server ticks at 20 per second, so the default 6000 is five minutes; the
        // archive remover above uses the same period and starts with no delay.
        long reminder_interval = config.getNode("reminder_interval", long.class, 6000L);
        // A reminder_interval of 0 or below schedules no reminder task at all.
        if (reminder_interval > 0) {
            getServer().getScheduler().scheduleAsyncRepeatingTask(this, new ReminderTask(), reminder_interval, reminder_interval);
        }
    }

    /**
     * @see org.bukkit.plugin.java.JavaPlugin#onDisable()
     */
    @Override
    public void onDisable() {
        // destruct cancels tasks, unregisters commands and channels and closes the data source;
        // operational is cleared only afterwards.
        destruct();
        operational = false;

        // The config is written only when something changed it since it was loaded.
        if (config.haveChangesBeenMade()) config.saveConfig();
    }

    /**
     * Sets up the required structures.
     *
     * @return true if successful, false otherwise
     */
    private boolean construct() {

        // Load/initialize config
        config.loadConfig();

        // Load language file
        File lang_dir = new File(getDataFolder() + File.separator + "languages");
        // The languages directory is created if absent so the copy below has a target folder.
        lang_dir.mkdirs();
        String lang_name = config.getNode("language", String.class, "en_US");
        File lang_file = new File(lang_dir + File.separator + lang_name + ".json");
        // A language file already on disk is used as it is, so edits made to it survive restarts;
        // only a missing file is copied from the bundled /lang resources.
        if (!lang_file.exists()) {
            try (InputStream in = HelpTickets.class.getResourceAsStream("/lang/" + lang_name + ".json")) {
                Files.copy(in, lang_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // A language with no bundled resource makes getResourceAsStream return null and
                // Files.copy throw, which lands here; the null then selects the en_US fallback
                // below.
                lang_file = null;
            }
        }
        JsonConfig lang_config;
        if (lang_file == null) {
            getLogger().warning("Missing translation file: " + lang_name + ".json");
            getLogger().warning("Defaulting to en_US");
            lang_file = new File(lang_dir + File.separator + "en_US.json");
            // For the fallback, JsonConfig is also given the bundled lang/en_US.json resource
            // path, as the main config field is given config.json, unlike the plain file
            // constructor in the else branch.
            lang_config = new JsonConfig(this, lang_file, "lang/en_US.json");
        } else {
            lang_config = new JsonConfig(lang_file);
        }
        language = new Language(lang_config);

        // Register commands
        if (ticket_command == null) ticket_command = new TicketCommand(this);
        // Commands are created only on the first construct, so a reload re-registers the same
        // instances that destruct unregistered.
        if (helpop_command == null) helpop_command = new HelpopCommand(this);

        // The ticket command is registered before the database is set up, so it stays registered
        // even when construct returns false below.
        CommandRegister.register(ticket_command);

        // Initialize database if needed
        if (config.getNode("use_mysql", boolean.class, false)) {
            // A missing or invalid MySQL setting or a failed upgrade returns false here, leaving
            // operational false.
            if (!initializeMySQLDatabase()) return false;
        } else if (!initializeSQLiteDatabase()) {
            // A SQLite failure additionally disables the plugin through Bukkit before returning
            // false.
            setEnabled(false);
            return false;
        }

        // Load the other commands
        if (config.getNode("override_helpop", boolean.class, true)) CommandRegister.register(helpop_command);

        // Ticket auto-expiry
        config.getNode("keep_tickets_for", int.class, 5);

        // Listen on the Forge mod channels
        getServer().getMessenger().registerIncomingPluginChannel(this, "FML|HS", forge_message_listener);
        // FML|HS is the one channel also registered for outgoing messages; all five incoming
        // channels deliver to the same listener instance.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "FML|HS");
        getServer().getMessenger().registerIncomingPluginChannel(this, "FML|MP", forge_message_listener);
        getServer().getMessenger().registerIncomingPluginChannel(this, "FORGE", forge_message_listener);
        getServer().getMessenger().registerIncomingPluginChannel(this, "FML", forge_message_listener);
        getServer().getMessenger().registerIncomingPluginChannel(this, "MC|Brand", forge_message_listener);

        return true;
    }

    /**
     * Cleans up after the plugin.
     */
    private void destruct() {
        // Cancelling all of this plugin's tasks stops both repeating tasks started by
        // scheduleTasks.
        getServer().getScheduler().cancelTasks(this);
        CommandRegister.unregister(helpop_command);
        CommandRegister.unregister(ticket_command);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);

        // HikariDataSource implements Closeable, so the MySQL connection pool is shut down here.
        if (primary_data_source instanceof Closeable) {
            try {
                ((Closeable) primary_data_source).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clearing the static field is required, because both initialize methods refuse to run
        // while a source is set, and the construct in reload would otherwise fail.
        primary_data_source = null;
    }

    /**
     * Reload the plugin. Destroys and recreates all structures.
     */
    public void reload() {
        destruct();
        // The database is rebuilt, and the repeating tasks that destruct cancelled are scheduled again.
        operational = construct();
        scheduleTasks();
    }

    /**
     * Gets the instance of the plugin.
     *
     * @return The instance of the plugin
     */
    public static HelpTickets getInstance() {
        return instance;
    }

    /**
     * Checks if the plugin is ready to be used.
     *
     * @return true if fully initalized, false otherwise
     */
    public boolean isOperational() {
        return operational;
    }

    /**
     * Gets the data source.
     *
     * @return The data source to the database
     */
    public static DataSource getDataSource() {
        // Static and shared; null before a database is initialized and after destruct.
        return primary_data_source;
    }

    /**
     * Checks whether a data source has been set up.
     *
     * @return true if the data source exists, false otherwise
     */
    public static boolean isDatabaseInitialized() {
        return primary_data_source != null;
    }

    public JsonConfig getJsonConfig() {
        return config;
    }

    /**
     * Runs the upgraders in the order of the upgraders array, passing true for MySQL and the
     * database name; each one decides through requiresUpgrade whether to act, so on an up-to-date
     * database only the checks run. An SQLException from any upgrader ends the loop and propagates
     * to initializeMySQLDatabase.
     */
    private boolean ensureMySQLTables(String db_name) throws SQLException {
        for (DBUpgrader upgrader : upgraders) {
            if (upgrader.requiresUpgrade(primary_data_source, true, db_name)) {
                getLogger().info("Database requires upgrade: " + upgrader.getClass().getSimpleName());
                String[] notes = upgrader.getNotes();
                // Notes are optional, and a null or empty array logs nothing.
                if (notes != null && notes.length > 0) {
                    for (String note : notes) getLogger().info(note);
                }
                getLogger().info("Upgrading...");
                upgrader.upgrade(primary_data_source, true, db_name);
                getLogger().info("Upgrade complete");
            }
        }
        return true;
    }

    /**
     * Runs every upgrader the SQLite database still needs.
     *
     * @return true on success
     */
    private boolean ensureSQLiteTables() throws SQLException {
        // Same sequence as ensureMySQLTables, with false for the database type and no database
        // name.
        for (DBUpgrader upgrader : upgraders) {
            if (upgrader.requiresUpgrade(primary_data_source, false, null)) {
                getLogger().info("Database requires upgrade: " + upgrader.getClass().getSimpleName());
                String[] notes = upgrader.getNotes();
                if (notes != null && notes.length > 0) {
                    for (String note : notes) getLogger().info(note);
                }
                getLogger().info("Upgrading...");
                upgrader.upgrade(primary_data_source, false, null);
                getLogger().info("Upgrade complete");
            }
        }
        return true;
    }

    /**
     * Initializes the SQLite database, including verifying table schemas.
     */
    private boolean initializeSQLiteDatabase() {
        getLogger().info("Initializing SQLite database...");

        // Load driver
        try {
            // Loading this class registers the SQLite JDBC driver; if it is absent the method
            // fails before any data source is set.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // A data source is already set up
        if (primary_data_source != null) {
            // A second source is refused; destruct clears the field so a reload gets past this
            // check.
            getLogger().warning("Error: Database already initialized");
            return false;
        }

        // Create data source
        SQLiteConfig config = new SQLiteConfig();
        // FULL synchronous mode makes SQLite wait for each write to reach disk before continuing,
        // trading speed for durability.
        config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
        SQLiteDataSource source = new SQLiteDataSource(config);
        source.setUrl("jdbc:sqlite:" + getDataFolder().getAbsolutePath() + File.separator + "tickets.db");
        // The static field is set before the upgraders run, since ensureSQLiteTables hands that
        // field to each of them.
        primary_data_source = source;
        getLogger().info("SQLite database initialized");
        try {
            return ensureSQLiteTables();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only when an upgrade threw an SQLException, whose trace is printed above.
        return false;
    }

    /**
     * Reads and checks the MySQL settings, builds a pooled HikariCP source from them and runs the
     * upgraders. A missing setting logs the key that must be set and returns false before any
     * source is created.
     */
    private boolean initializeMySQLDatabase() {
        getLogger().info("Initializing MySQL database...");

        // A data source is already set up
        if (primary_data_source != null) {
            getLogger().warning("Error: Database already initialized");
            return false;
        }

        // Load config
        String db_name = config.getNode("db_name", String.class, null);
        if (db_name == null) {
            getLogger().warning("Configuration entry \"db_name\" must be set");
            return false;
        }

        String db_host = config.getNode("db_host", String.class, null);
        if (db_host == null) {
            getLogger().warning("Configuration entry \"db_host\" must be set");
            return false;
        }

        Integer db_port = config.getNode("db_port", Integer.class, null);
        if (db_port == null || db_port < 1 || db_port > 65535) {
            getLogger().warning("Configuration entry \"db_port\" must be set to a valid port number (1-65535)");
            return false;
        }

        String db_username = config.getNode("db_username", String.class, null);
        if (db_username == null) {
            getLogger().warning("Configuration entry \"db_username\" must be set");
            return false;
        }

        String db_password = config.getNode("db_password", String.class, null);
        if (db_password == null) {
            getLogger().warning("Configuration entry \"db_password\" must be set");
            return false;
        }

        String database_url = "jdbc:mysql://" + db_host + ":" + db_port + "/" + db_name;

        // From here on, config names this local HikariConfig, which hides the plugin's JsonConfig
        // field; every setting was read from the field above.
        HikariConfig config = new HikariConfig();
        // At most 8 pooled connections; together with the timeout below, a caller waits up to 3000
        // ms for a free connection before HikariCP throws.
        config.setMaximumPoolSize(8);
        config.setDataSourceClassName("com.mysql.jdbc.jdbc2.optional.MysqlDataSource");
        config.addDataSourceProperty("url", database_url);
        config.addDataSourceProperty("user", db_username);
        config.addDataSourceProperty("password", db_password);
        config.setConnectionTimeout(3000);
        // These driver properties make the MySQL driver cache up to 250 prepared statements of up
        // to 2048 characters each and use server-side prepared statements.
        config.addDataSourceProperty("cachePrepStmts", true);
        config.addDataSourceProperty("prepStmtCacheSize", 250);
        config.addDataSourceProperty("prepStmtCacheSqlLimit", 2048);
        config.addDataSourceProperty("useServerPrepStmts", true);
        primary_data_source = new HikariDataSource(config);
        getLogger().info("MySQL database initialized");

        // Create tables
        saveResource("schema_blank.sql", true);
        try {
            return ensureMySQLTables(db_name);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public ForgeMessageListener getForgeListener() {
        return forge_message_listener;
    }

    public TicketCommand getTicketCommand() {
        return ticket_command;
    }

    public HelpopCommand getHelpopCommand() {
        return helpop_command;
    }

    public Language getLanguage() {
        return language;
    }

    public static String formatMessage(String message, boolean strip_colors) {
        // The prefix comes from the plugin.prefix node, defaults to the plugin name in gold
        // between aqua brackets, and is coloured aqua.
        String prefix = getInstance().getLanguage().get("plugin.prefix", ChatColor.AQUA + "[" + ChatColor.GOLD + instance.getName() + ChatColor.AQUA + "]", ChatColor.AQUA);
        // Each RESET inside the message is followed by AQUA, so text after a reset returns to
        // aqua; an empty prefix adds no leading space.
        message = (prefix != null && !prefix.isEmpty() ? prefix + " " : "") + (message == null ? null : message.replace(ChatColor.RESET.toString(), (ChatColor.RESET + ChatColor.AQUA.toString())));
        return strip_colors ? ChatColor.stripColor(message) : message;
    }

    /**
     * Resolves message nodes from a JSON language file and caches the resolved text under node,
     * node.uppercase, node.lowercase and node.capitalized. The cache holds text before any default
     * colour is applied, load clears it, and set evicts one node's entries.
     */
    public class Language {

        private final JsonConfig lang_config;
        private final HashMap<String, String> cache = new HashMap<String, String>();

        public Language(JsonConfig lang_config) {
            this.lang_config = lang_config;
        }

        public void save() {
            lang_config.saveConfig();
        }

        public void load() {
            // Clearing first makes every value be read again from the reloaded file rather than
            // served from the cache.
            cache.clear();
            lang_config.loadConfig();
        }

        public void set(String node, String value) {
            // Evicts the node's entries so the next get(node) and its variants read the new value.
            for (String suffix : new String[] {"", ".uppercase", ".lowercase", ".capitalized"}) cache.remove(node + suffix);
            lang_config.setNode(node, value);
        }

        public String get(String node) {
            return get(node, null, null);
        }

        public String get(String node, ChatColor default_color) {
            return get(node, null, default_color);
        }

        public String get(String node, String def) {
            return get(node, def, null);
        }

        /**
         * Returns the file's value for node, else def, else a text naming the missing node;
         * references are substituted and '&' codes turned into colour codes before caching.
         */
        public String get(String node, String def, ChatColor default_color) {
            if (cache.containsKey(node)) {
                String val = cache.get(node);
                // The default colour is put in front and replaces each RESET, e.g. with AQUA,
                // cached "a" + RESET + "b" becomes AQUA "a" AQUA "b", so text after a reset keeps
                // that colour.
                if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
                return val;
            }

            String val = lang_config.getNode(node, String.class, def);
            // A missing node with no default is not treated as an error: the text naming the node
            // is cached and returned like any other value.
            if (val == null) val = "missing language element: " + node;
            val = ChatColor.translateAlternateColorCodes('&', resolveLanguageReferences(val));
            // Cached before colouring, so each call applies only its own default colour.
            cache.put(node, val);
            if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
            return val;
        }

        public String getUppercase(String node) {
            return getUppercase(node, null, null);
        }

        public String getUppercase(String node, ChatColor default_color) {
            return getUppercase(node, null, default_color);
        }

        public String getUppercase(String node, String def) {
            return getUppercase(node, def, null);
        }

        public String getUppercase(String node, String def, ChatColor default_color) {
            if (cache.containsKey(node + ".uppercase")) {
                String val = cache.get(node + ".uppercase");
                if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
                return val;
            }

            String val = lang_config.getNode(node, String.class, def);
            if (val == null) val = "missing language element: " + node;
            // Uppercasing also covers substituted references and runs before '&' codes are
            // translated, which accepts upper-case code letters, so "&ahello" becomes "&AHELLO"
            // and then green "HELLO".
            val = ChatColor.translateAlternateColorCodes('&', resolveLanguageReferences(val).toUpperCase());
            cache.put(node + ".uppercase", val);
            if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
            return val;
        }

        public String getLowercase(String node) {
            return getLowercase(node, null, null);
        }

        public String getLowercase(String node, ChatColor default_color) {
            return getLowercase(node, null, default_color);
        }

        public String getLowercase(String node, String def) {
            return getLowercase(node, def, null);
        }

        public String getLowercase(String node, String def, ChatColor default_color) {
            if (cache.containsKey(node + ".lowercase")) {
                String val = cache.get(node + ".lowercase");
                if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
                return val;
            }

            String val = lang_config.getNode(node, String.class, def);
            if (val == null) val = "missing language element: " + node;
            // As in getUppercase, lowercasing covers substituted references and runs before '&'
            // codes are translated.
            val = ChatColor.translateAlternateColorCodes('&', resolveLanguageReferences(val).toLowerCase());
            cache.put(node + ".lowercase", val);
            if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
            return val;
        }

        public String getCapitalized(String node) {
            return getCapitalized(node, null, null);
        }

        public String getCapitalized(String node, ChatColor default_color) {
            return getCapitalized(node, null, default_color);
        }

        public String getCapitalized(String node, String def) {
            return getCapitalized(node, def, null);
        }

        public String getCapitalized(String node, String def, ChatColor default_color) {
            if (cache.containsKey(node + ".capitalized")) {
                String val = cache.get(node + ".capitalized");
                if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
                return val;
            }

            String val = lang_config.getNode(node, String.class, def);
            if (val == null) val = "missing language element: " + node;
            val = resolveLanguageReferences(val);
            // Capitalizing happens before '&' codes are translated, so a value such as "&ahello"
            // only changes '&' and shows as uncapitalized green "hello". An empty resolved value
            // stays empty.
            if (!val.isEmpty()) val = ChatColor.translateAlternateColorCodes('&', Character.toUpperCase(val.toCharArray()[0]) + val.substring(1));
            cache.put(node + ".capitalized", val);
            if (default_color != null) val = default_color + val.replace(ChatColor.RESET.toString(), default_color.toString());
            return val;
        }

        /**
         * Replaces references such as %plugin.prefix% with that node's resolved text, so "See
         * %plugin.prefix%" becomes "See " plus the prefix. After each replacement the string is
         * scanned again from the start, so references inside a substituted value are resolved as
         * well.
         */
        public String resolveLanguageReferences(String str) {
            Pattern pattern = Pattern.compile("%((\\w+(\\.\\w+))*)%");
            Matcher matcher = pattern.matcher(str);

            while (matcher.find()) {
                // quoteReplacement keeps '$' and '\' in the substituted text literal, which
                // replaceFirst would otherwise read as group references or escapes; the lookup
                // through get also caches the referenced node.
                str = matcher.replaceFirst(Matcher.quoteReplacement(get(matcher.group(1), null, null)));
                matcher = pattern.matcher(str);
            }

            return str;
        }

    }

    /**
     * Built when the plugin object is created, with the bundled config.json resource; construct
     * calls loadConfig on it.
     */
    private final JsonConfig config = new JsonConfig(this, new File(getDataFolder() + File.separator + "config.json"), "config.json");
    private Language language;
    /**
     * Static, so getDataSource works without the instance; construct sets it and destruct closes
     * and clears it.
     */
    private static DataSource primary_data_source;
    private static HelpTickets instance;
    /**
     * Both ensure methods apply these in array order, each against the schema left by those before
     * it.
     */
    private static final DBUpgrader[] upgraders = new DBUpgrader[] {
            new DBUpgrader_0_0(),
            new DBUpgrader_2_0(),
            new DBUpgrader_2_1(),
            new DBUpgrader_2_4(),
            new DBUpgrader_2_11()};
    private HelpopCommand helpop_command;
    private TicketCommand ticket_command;
    /**
     * One listener instance serves every Forge channel registered in construct and is the one
     * getForgeListener returns.
     */
    private final ForgeMessageListener forge_message_listener = new ForgeMessageListener();
    private boolean operational = false;


}
