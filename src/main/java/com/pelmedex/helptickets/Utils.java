/*
 * Static helpers for the plugin: a player-name lookup and date and time formatters. getPlayerName
 * tries a static cache, then the server's offline-player data, then the Mojang name-history web
 * API, and caches whatever name it finds. The formatters read their SimpleDateFormat patterns from
 * the plugin's JSON config on every call.
 */
package com.pelmedex.helptickets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class Utils {

    public static String getPlayerName(UUID uuid) {
        // A cached name is returned without asking the server or the network.
        if (player_names.containsKey(uuid)) return player_names.get(uuid);

        String name = null;
        OfflinePlayer player = Bukkit.getServer().getOfflinePlayer(uuid);
        // Only players who have joined this server are named from local data; anyone else goes to
        // the web lookup below.
        if (player.hasPlayedBefore()) name = player.getName();

        // Unknown locally, take the most recent entry of the Mojang name history
        if (name == null) {
            try {
                // The API takes the UUID without dashes, so they are removed; the request blocks
                // the calling thread until it answers or throws.
                HttpURLConnection connection = (HttpURLConnection) new URL("https://api.mojang.com/user/profiles/" + uuid.toString().replace("-", "") + "/names").openConnection();
                connection.setRequestProperty("User-Agent", HelpTickets.getInstance().getName());
                connection.setRequestMethod("GET");
                try (InputStream in = connection.getInputStream(); InputStreamReader reader = new InputStreamReader(in)) {
                    JsonElement element = new JsonParser().parse(reader);
                    if (element != null && element instanceof JsonArray) {
                        JsonArray array = element.getAsJsonArray();
                        // Keeps the name with the largest changedToAt. The first name has no
                        // changedToAt and counts as 0, so a name that never changed is kept.
                        long latest_changedtoat = 0;
                        String latest_name = null;
                        for (int i = 0; i < array.size(); i++) {
                            JsonElement raw_name_history = array.get(i);
                            if (raw_name_history != null && raw_name_history instanceof JsonObject) {
                                JsonObject name_history = raw_name_history.getAsJsonObject();
                                long changedtoat = name_history.has("changedToAt") ? name_history.get("changedToAt").getAsLong() : 0;
                                // For [{"name":"A"},{"name":"B","changedToAt":1000}], A is taken
                                // first because latest_name is null, then B replaces it because
                                // 1000 > 0.
                                if (latest_name == null || changedtoat > latest_changedtoat) {
                                    latest_changedtoat = changedtoat;
                                    latest_name = name_history.get("name").getAsString();
                                }
                            }
                        }
                        name = latest_name;
                    }
                }
            } catch (IOException e) {
                // A failed request leaves name null.
                e.printStackTrace();
            }
        }

        // Only found names are cached, so an unresolved UUID is looked up again on the next call.
        if (name != null) player_names.put(uuid, name);
        return name;
    }

    public static String formatDate(Date date) {
        // The pattern is read on each call, so a changed date_format takes effect on the next date
        // formatted.
        String raw_format = HelpTickets.getInstance().getJsonConfig().getNode("date_format", String.class, "MM/dd/yyyy");
        return new SimpleDateFormat(raw_format).format(date);
    }

    public static String formatTime(Date date) {
        String raw_format = HelpTickets.getInstance().getJsonConfig().getNode("time_format", String.class, "HH:mm:ss");
        return new SimpleDateFormat(raw_format).format(date);
    }

    public static String formatDatetime(Date date) {
        // Joins the date and time patterns with a space, so the defaults give MM/dd/yyyy HH:mm:ss.
        String raw_format = HelpTickets.getInstance().getJsonConfig().getNode("date_format", String.class, "MM/dd/yyyy") + " " + HelpTickets.getInstance().getJsonConfig().getNode("time_format", String.class, "HH:mm:ss");
        return new SimpleDateFormat(raw_format).format(date);
    }

    /**
     * Filled by getPlayerName; nothing in this class removes entries.
     */
    private static final HashMap<UUID, String> player_names = new HashMap<UUID, String>();

}
