package com.pelmedex.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.plugin.Plugin;

/**
 * A JSON file of nested objects whose nodes are reached by dotted paths.
 */
public class JsonConfig {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Plugin plugin;
    private final File file;
    private final String resource;
    /** Null until loaded; the first get or set loads it. */
    private JsonObject root;
    private boolean changed = false;

    public JsonConfig(Plugin plugin, File file, String resource) {
        this.plugin = plugin;
        this.file = file;
        this.resource = resource;
    }

    public JsonConfig(File file) {
        this(null, file, null);
    }

    /**
     * Reads the file, first copying the bundled resource there when the file is missing.
     */
    public synchronized void loadConfig() {
        root = new JsonObject();
        changed = false;
        // Synchronized, so a first use on another thread waits until the file is read
        try {
            if (!file.exists() && resource != null) {
                file.getParentFile().mkdirs();
                try (InputStream in = plugin.getResource(resource)) {
                    Files.copy(in, file.toPath());
                }
            }
            if (!file.exists()) return;
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                JsonElement element = new JsonParser().parse(reader);
                if (element.isJsonObject()) root = element.getAsJsonObject();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void saveConfig() {
        if (root == null) loadConfig();
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(root, writer);
            changed = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean haveChangesBeenMade() {
        return changed;
    }

    /**
     * Gets the node at a dotted path. A missing node gives def, which is written there when not
     * null; a node that can't be read as type gives def.
     */
    public synchronized <T> T getNode(String path, Class<T> type, T def) {
        if (root == null) loadConfig();
        JsonElement node = root;
        for (String key : path.split("\\.")) {
            node = node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            if (node == null) {
                if (def != null) setNode(path, def);
                return def;
            }
        }
        try {
            T value = gson.fromJson(node, type);
            return value == null ? def : value;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Sets the node at a dotted path, making the objects on the way.
     */
    public synchronized void setNode(String path, Object value) {
        if (root == null) loadConfig();
        String[] keys = path.split("\\.");
        JsonObject parent = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(parent.get(keys[i]) instanceof JsonObject)) parent.add(keys[i], new JsonObject());
            parent = parent.getAsJsonObject(keys[i]);
        }
        parent.add(keys[keys.length - 1], gson.toJsonTree(value));
        changed = true;
    }

}
