// Stand-in for Forge 47 net.minecraftforge.registries.ForgeRegistry: a map of ids to values, in registration order.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Supplier<V> defaultValue;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    public ForgeRegistry(ResourceKey<Registry<V>> key, Supplier<V> defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override
    public void register(ResourceLocation id, V value) {
        if (values.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        values.put(id, value);
        keys.put(value, id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        V v = values.get(id);
        return v != null || defaultValue == null ? v : defaultValue.get();
    }

    @Override
    public ResourceLocation getKey(V value) { return keys.get(value); }

    @Override
    public Set<ResourceLocation> getKeys() { return values.keySet(); }

    @Override
    public Collection<V> getValues() { return values.values(); }
}
