/*
 * Each construction starts a thread that reads the first line of Spigot's legacy update endpoint
 * for the resource id and logs it when it differs from the plugin's version. Any failure, network
 * or otherwise, is logged only as a warning.
 */
package com.pelmedex.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.Plugin;

/**
 * Checks Spigot's web API, off the server thread, for a newer version of a resource.
 */
public class SpigotPluginUpdater {

    public SpigotPluginUpdater(Plugin plugin, int resource_id) {
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resource_id).openStream(), StandardCharsets.UTF_8))) {
                String latest = reader.readLine();
                // Any difference counts, so a reply older than the running version is also
                // announced.
                if (latest != null && !latest.trim().equals(plugin.getDescription().getVersion())) plugin.getLogger().info("A new version is available: " + latest.trim());
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e);
            }
        }).start();
    }

}
