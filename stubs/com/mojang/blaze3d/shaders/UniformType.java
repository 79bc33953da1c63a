// Stand-in for Minecraft's uniform types of a render pipeline.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
