/* Stand-in for Paper API org.bukkit.configuration.file.FileConfiguration (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jetbrains.annotations.NotNull;

public abstract class FileConfiguration extends org.bukkit.configuration.MemoryConfiguration {
    public FileConfiguration() {
    }

    public void save(@NotNull File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    @NotNull
    public abstract String saveToString();

    public void load(@NotNull File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(@NotNull Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter out = new StringWriter();
        try (reader) {
            // This stub passes the text on exactly as read, whereas Bukkit reads it line by line
            // and ends every line with a newline before parsing.
            reader.transferTo(out);
        }
        loadFromString(out.toString());
    }

    public abstract void loadFromString(@NotNull String contents) throws InvalidConfigurationException;
}
