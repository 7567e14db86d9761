/*
 * Stand-in for a Bukkit server (no registry here serves one): a console host that loads the plug-in
 * named by plugin.yml and reads one line at a time from standard input (see README.md).
 */
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;

public final class ConsoleHost implements Server, PluginManager, BukkitScheduler, Messenger {

    /** Named as on a real server, where plug-ins reach it by reflection. */
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Map<String, HostPlayer> players = new ConcurrentHashMap<String, HostPlayer>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final List<PluginMessageListenerRegistration> registrations = new ArrayList<PluginMessageListenerRegistration>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private final List<ScheduledFuture<?>> tasks = new ArrayList<ScheduledFuture<?>>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console", message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Logger.getLogger("").getHandlers()[0].setFormatter(new SimpleFormatter() {
            @Override
            public String format(LogRecord record) {
                return ChatColor.stripColor(super.format(record));
            }
        });
        ConsoleHost host = new ConsoleHost();
        Bukkit.setServer(host);
        JavaPlugin plugin = (JavaPlugin) Class.forName(readDescription().getMain()).newInstance();
        plugin.onLoad();
        plugin.setEnabled(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            try {
                host.handle(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        plugin.setEnabled(false);
        System.exit(0);
    }

    static PluginDescriptionFile readDescription() {
        try {
            return new PluginDescriptionFile(ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (words[0].equals("join")) {
            HostPlayer player = getOfflinePlayer(rest);
            player.online = player.played = true;
            // Join is the only event this host ever fires, and only to @EventHandler methods whose
            // first parameter is PlayerJoinEvent, whereas Bukkit fires many event types.
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == PlayerJoinEvent.class) method.invoke(listener, new PlayerJoinEvent(player, null));
                }
            }
        } else if (words[0].equals("op")) {
            getOfflinePlayer(rest).op = true;
        } else if (words[0].equals("sleep")) {
            Thread.sleep((long) (Double.parseDouble(rest) * 1000));
        } else if (words[0].equals("msg")) {
            String[] parts = rest.split(" ");
            byte[] bytes = new byte[parts[2].length() / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
            for (PluginMessageListenerRegistration registration : new ArrayList<PluginMessageListenerRegistration>(registrations)) {
                if (registration.getChannel().equals(parts[1])) registration.getListener().onPluginMessageReceived(parts[1], getOfflinePlayer(parts[0]), bytes);
            }
        } else if (rest.startsWith("/")) {
            dispatch(getOfflinePlayer(words[0]), rest.substring(1));
        } else if (!line.isEmpty()) {
            System.out.println("Unknown input: " + line);
        }
    }

    private void dispatch(CommandSender sender, String command_line) {
        if (!commandMap.dispatch(sender, command_line)) sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private static void print(String name, String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public HostPlayer getOfflinePlayer(String name) {
        return players.computeIfAbsent(name, key -> new HostPlayer(key, UUID.nameUUIDFromBytes(("OfflinePlayer:" + key).getBytes(StandardCharsets.UTF_8))));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (HostPlayer player : players.values()) {
            if (player.uuid.equals(id)) return player;
        }
        return new HostPlayer(null, id);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleAsyncRepeatingTask(plugin, task, 0, 0);
    }

    /** Ticks are 50 ms; a period below 1 runs the task once. */
    @Override
    public synchronized int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        Runnable logged = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
        tasks.add(period > 0 ? executor.scheduleAtFixedRate(logged, delay * 50, period * 50, TimeUnit.MILLISECONDS) : executor.schedule(logged, delay * 50, TimeUnit.MILLISECONDS));
        // Ids are positions in the task list and restart at 1 after cancelTasks clears it, whereas
        // Bukkit gives every task a distinct id.
        return tasks.size();
    }

    /** The host loads one plug-in, so its tasks are all of them. */
    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (ScheduledFuture<?> task : tasks) task.cancel(false);
        tasks.clear();
    }

    /**
     * Registering an outgoing channel does nothing here, unlike Bukkit, which records it and
     * refuses to send plugin messages on channels that were not registered.
     */
    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        registrations.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        registrations.removeIf(registration -> registration.getPlugin() == plugin);
    }

    private static final class HostPlayer implements Player {

        private final String name;
        private final UUID uuid;
        private volatile boolean op, online, played;

        private HostPlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPlayedBefore() {
            return played;
        }

        @Override
        public void sendMessage(String message) {
            print(name, message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted exactly when the player is op, whereas Bukkit also
            // applies each permission's own default and any attachments.
            return op;
        }

        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            // The payload is printed to standard output as lowercase hex instead of being sent to
            // a client, with no check of the channel.
            StringBuilder hex = new StringBuilder();
            for (byte b : message) hex.append(String.format("%02x", b));
            System.out.println("[" + name + " <- " + channel + "] " + hex);
        }

    }

}
