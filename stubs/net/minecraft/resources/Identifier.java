// Stand-in for Minecraft's namespaced identifier, such as atlas:map_overlay.
package net.minecraft.resources;

import java.util.regex.Pattern;

/**
 * An empty path is rejected here, unlike in Minecraft, so parsing gives null and building throws.
 */
public final class Identifier {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        if (id == null) {
            throw new IllegalArgumentException("Invalid identifier " + namespace + ":" + path);
        }
        return id;
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    // Without a colon the namespace is minecraft; null when either part has a forbidden character.
    public static Identifier tryParse(String value) {
        // A leading colon leaves an empty, rejected namespace here; Minecraft reads :path as
        // minecraft:path.
        int colon = value.indexOf(':');
        return colon < 0 ? tryBuild("minecraft", value) : tryBuild(value.substring(0, colon), value.substring(colon + 1));
    }

    private static Identifier tryBuild(String namespace, String path) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            return null;
        }
        return new Identifier(namespace, path);
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
