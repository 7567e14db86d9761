/* Stand-in for the Bukkit API (no registry here serves it): only what HelpTickets calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    /**
     * The description is read from plugin.yml on the class path, whereas in Bukkit the plugin
     * loader supplies it.
     */
    private final PluginDescriptionFile description = ConsoleHost.readDescription();
    private final File data_folder = new File("plugins", description.getName());
    private final Logger logger = Logger.getLogger(description.getName());
    private boolean is_enabled = false;

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    protected final void setEnabled(boolean enabled) {
        if (is_enabled == enabled) return;
        is_enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public final File getDataFolder() {
        return data_folder;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resource_path, boolean replace) {
        File out_file = new File(data_folder, resource_path);
        try (InputStream in = getResource(resource_path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resource_path + "' cannot be found");
            out_file.getParentFile().mkdirs();
            // An existing file is kept silently when replace is false, whereas Bukkit logs a
            // warning in that case.
            if (replace || !out_file.exists()) Files.copy(in, out_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out_file.getName() + ": " + e);
        }
    }

}
