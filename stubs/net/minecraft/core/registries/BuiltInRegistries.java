// Stand-in for Minecraft's built-in registries: only the entity types.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    static {
        for (EntityType<?> type : EntityType.all()) {
            ENTITY_TYPE.register(type.id(), type);
        }
    }

    private BuiltInRegistries() {
    }
}
