// Stand-in for Minecraft's registry holder: a value handed out by a registry.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
