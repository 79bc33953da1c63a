// Stand-in for Minecraft's GUI render state: the elements a frame submitted, in order.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public final class GuiRenderState {
    private final List<GuiElementRenderState> elements = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState state) {
        this.elements.add(state);
    }

    public List<GuiElementRenderState> elements() {
        return List.copyOf(this.elements);
    }
}
