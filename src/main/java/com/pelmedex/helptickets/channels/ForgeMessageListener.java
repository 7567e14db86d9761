/*
 * Records, per player UUID, what a client sends on two plugin channels. A brand on MC|Brand is
 * stored, and a brand containing "fml" gets a handshake on FML|HS in reply. An FML|HS message with
 * discriminator 2 then carries the mod list, which is stored as text. The ticket view reads both
 * maps, which are concurrent maps, so reads and writes may come from different threads. A later
 * message from the same player replaces that player's entry.
 */
package com.pelmedex.helptickets.channels;

import com.pelmedex.helptickets.HelpTickets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Remembers, by player, the brand and mods that a client tells of itself once, at login.
 */
public class ForgeMessageListener implements PluginMessageListener {

    private final Map<UUID, String> brands = new ConcurrentHashMap<UUID, String>();
    /** "id version" of each mod, joined with commas. */
    private final Map<UUID, String> mods = new ConcurrentHashMap<UUID, String>();

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Reads the payload with DataInputStream, which takes multi-byte values big-endian.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        try {
            if (channel.equals("MC|Brand")) {
                String brand = readString(in);
                brands.put(player.getUniqueId(), brand);
                // The ServerHello (discriminator 0, protocol 2, dimension 0) makes a Forge client send its mod list
                if (brand.contains("fml")) player.sendPluginMessage(HelpTickets.getInstance(), "FML|HS", new byte[] {0, 2, 0, 0, 0, 0});
            } else if (channel.equals("FML|HS") && in.readByte() == 2) {
                StringBuilder list = new StringBuilder();
                // A VarInt count, then an id and a version string for each mod; mods "a" "1" and
                // "b" "2" give "a 1, b 2".
                for (int i = readVarInt(in); i > 0; i--) list.append(list.length() > 0 ? ", " : "").append(readString(in)).append(' ').append(readString(in));
                mods.put(player.getUniqueId(), list.toString());
            }
        } catch (IOException e) {
            // A short payload ends in EOFException. Because the put comes after all the reads, a
            // partial list is never stored.
            HelpTickets.getInstance().getLogger().warning("Bad " + channel + " message from " + player.getName() + ": " + e);
        }
    }

    public String getBrand(UUID player_id) {
        return brands.get(player_id);
    }

    public String getMods(UUID player_id) {
        return mods.get(player_id);
    }

    /**
     * Seven bits per byte, low group first, and a set top bit means more bytes follow. For
     * example, 0xAC 0x02 gives 0x2C | (2 << 7) = 300.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0;; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /**
     * The length is a VarInt count of bytes, not characters, and is followed by UTF-8 text.
     */
    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[readVarInt(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

}
