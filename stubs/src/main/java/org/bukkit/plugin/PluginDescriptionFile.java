/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml declares: name, version, main class and commands. */
public record PluginDescriptionFile(String name, String version, String main, List<String> commands) {
    public static PluginDescriptionFile read(InputStream input) throws IOException {
        try (input) {
            Map<String, Object> yaml = new Yaml().load(input);
            Object commands = yaml.get("commands");
            return new PluginDescriptionFile(
                    String.valueOf(yaml.get("name")),
                    String.valueOf(yaml.get("version")),
                    String.valueOf(yaml.get("main")),
                    commands instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).toList() : List.of());
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
