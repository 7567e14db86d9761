/* Stand-in for the Bukkit API (no registry here serves it): only what HelpTickets calls. */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PluginDescriptionFile {

    private final Properties entries = new Properties();

    /** Reads the top-level "key: value" lines of plugin.yml. */
    public PluginDescriptionFile(InputStream stream) throws IOException {
        entries.load(stream);
    }

    public String getName() {
        return entries.getProperty("name");
    }

    public String getVersion() {
        return entries.getProperty("version");
    }

    public String getMain() {
        return entries.getProperty("main");
    }

}
