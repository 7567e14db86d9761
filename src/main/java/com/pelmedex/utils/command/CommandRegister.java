package com.pelmedex.utils.command;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;

/**
 * Registers commands at run time in the server's command map, which the server only gives by
 * reflection.
 */
public class CommandRegister {

    /**
     * Registers the command under its name and aliases, replacing another command of that name.
     */
    public static void register(Command command) {
        Map<String, Command> known_commands = getKnownCommands();
        known_commands.put(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) known_commands.put(alias.toLowerCase(), command);
    }

    /**
     * Removes the entries that point at the command, if any.
     */
    public static void unregister(Command command) {
        getKnownCommands().values().removeIf(known -> known == command);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> getKnownCommands() {
        try {
            Field map_field = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            map_field.setAccessible(true);
            Field known_field = SimpleCommandMap.class.getDeclaredField("knownCommands");
            known_field.setAccessible(true);
            return (Map<String, Command>) known_field.get(map_field.get(Bukkit.getServer()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach the server's command map", e);
        }
    }

}
