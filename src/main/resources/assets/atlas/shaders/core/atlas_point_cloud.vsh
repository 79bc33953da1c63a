#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

// ENTITY attributes as AtlasPointCloudRenderState fills them: Position is the point (local x,
// local z, height 0..1), UV0 the quad corner, UV1 the screen centre, UV2 the packed scale and
// height range, Normal the yaw's sine and cosine and the normalized pitch.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

out vec4 vertexColor;

void main() {
    // Unpacks WORLD_SCALE_PACK (128) and HEIGHT_RANGE_PACK (48).
    float scale = float(UV2.x) / 128.0;
    float heightRange = float(UV2.y) / 48.0;
    float pitch = 0.16 + clamp(Normal.z, 0.0, 1.0) * 0.92;
    // The same yaw rotation and tilt as the map views' project().
    float rotatedX = Position.x * Normal.y - Position.y * Normal.x;
    float rotatedZ = Position.x * Normal.x + Position.y * Normal.y;
    vec2 screen = vec2(UV1) + vec2(rotatedX * scale, rotatedZ * pitch * scale - (Position.z - 0.5) * heightRange) + UV0;
    gl_Position = ProjMat * ModelViewMat * vec4(screen, 0.0, 1.0);
    vertexColor = Color;
}
