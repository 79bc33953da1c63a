// Stand-in for Minecraft's key mapping: a named key, its held state and its pending clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> BOUND = new ArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private boolean down;
    private int clickCount;

    /**
     * The input type is ignored and the key kept as a bare code, where Minecraft's mapping
     * resolves type and code into an input key.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public static void bind(KeyMapping mapping) {
        BOUND.add(mapping);
    }

    public static List<KeyMapping> bound() {
        return List.copyOf(BOUND);
    }

    // Routes a key change to every bound mapping on that key; a press also counts a click.
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : BOUND) {
            if (mapping.key == key) {
                mapping.down = down;
                if (down) {
                    mapping.clickCount++;
                }
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public int getKey() {
        return this.key;
    }

    public Category getCategory() {
        return this.category;
    }

    public boolean isDown() {
        return this.down;
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }

        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}
