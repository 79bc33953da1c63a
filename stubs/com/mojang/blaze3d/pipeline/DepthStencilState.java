// Stand-in for Minecraft's depth and stencil state of a render pipeline.
package com.mojang.blaze3d.pipeline;

public record DepthStencilState(String name) {
    public static final DepthStencilState DEFAULT = new DepthStencilState("default");
}
