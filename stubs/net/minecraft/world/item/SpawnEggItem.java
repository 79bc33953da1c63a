// Stand-in for Minecraft's spawn eggs: one egg item for each entity type that has one.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, Holder<Item>> EGGS = new HashMap<>();

    private SpawnEggItem(Identifier id) {
        super(id);
    }

    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        if (!type.hasSpawnEgg()) {
            return Optional.empty();
        }
        // Eggs are made here on first request, not registered items as in Minecraft.
        return Optional.of(EGGS.computeIfAbsent(type, key -> Holder.direct(new SpawnEggItem(
            Identifier.fromNamespaceAndPath(key.id().getNamespace(), key.id().getPath() + "_spawn_egg")))));
    }
}
