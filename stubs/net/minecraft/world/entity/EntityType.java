// Stand-in for Minecraft's entity types: a few mobs, and whether each has a spawn egg.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class EntityType<T> {
    /**
     * Only four types are registered here; Minecraft's registry holds every entity type.
     */
    private static final List<EntityType<?>> ALL = new ArrayList<>();
    public static final EntityType<?> PLAYER = register("player", false);
    public static final EntityType<?> COW = register("cow", true);
    public static final EntityType<?> VILLAGER = register("villager", true);
    public static final EntityType<?> ZOMBIE = register("zombie", true);

    private final Identifier id;
    private final boolean spawnEgg;

    private EntityType(Identifier id, boolean spawnEgg) {
        this.id = id;
        this.spawnEgg = spawnEgg;
    }

    private static EntityType<?> register(String path, boolean spawnEgg) {
        EntityType<?> type = new EntityType<>(Identifier.withDefaultNamespace(path), spawnEgg);
        ALL.add(type);
        return type;
    }

    public static List<EntityType<?>> all() {
        return List.copyOf(ALL);
    }

    public Identifier id() {
        return this.id;
    }

    public boolean hasSpawnEgg() {
        return this.spawnEgg;
    }
}
