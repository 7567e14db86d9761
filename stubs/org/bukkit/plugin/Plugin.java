/* Stand-in for the Bukkit API (no registry here serves it): only what HelpTickets calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {

    PluginDescriptionFile getDescription();

    InputStream getResource(String filename);

    Logger getLogger();

}
