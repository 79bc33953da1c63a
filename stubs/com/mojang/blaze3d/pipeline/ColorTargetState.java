// Stand-in for Minecraft's colour target state of a render pipeline.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
