// Stand-in for Minecraft's registry: values by identifier.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * register overwrites a duplicate id; Minecraft's registries throw instead.
 */
public final class Registry<T> {
    private final Map<Identifier, T> values = new HashMap<>();

    public void register(Identifier id, T value) {
        this.values.put(id, value);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(this.values.get(id));
    }
}
