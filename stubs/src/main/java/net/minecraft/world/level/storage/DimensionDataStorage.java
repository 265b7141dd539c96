// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.DimensionDataStorage: SavedData in <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data != null) return data;
        File file = new File(dataFolder, name + ".dat");
        if (file.exists()) {
            try {
                data = loader.apply(NbtIo.readCompressed(file).m_128469_("data"));
            } catch (IOException e) {
                // Minecraft logs a failed read and falls back to the factory's new data; this stub
                // throws instead.
                throw new UncheckedIOException("Could not load data " + file, e);
            }
        } else {
            data = factory.get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every changed SavedData back to its file. */
    public void save() {
        dataFolder.mkdirs();
        cache.forEach((name, data) -> data.save(new File(dataFolder, name + ".dat")));
    }
}
