// Stand-in for Minecraft's vertex format: the names of the attributes a vertex carries.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(List<String> elements) {
    public enum Mode {
        QUADS
    }
}
