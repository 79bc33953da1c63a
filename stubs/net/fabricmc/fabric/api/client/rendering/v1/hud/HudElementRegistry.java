// Stand-in for Fabric API's HUD element registry: the HUD's elements in draw order. The vanilla
// ones draw nothing here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /**
     * Only two vanilla ids are known here, so attaching after any other throws; Fabric API's
     * registry knows many more.
     */
    private static final List<Identifier> IDS = new ArrayList<>(List.of(VanillaHudElements.MISC_OVERLAYS, VanillaHudElements.CHAT));
    private static final List<HudElement> ELEMENTS = new ArrayList<>(List.of((graphics, tickCounter) -> { }, (graphics, tickCounter) -> { }));

    private HudElementRegistry() {
    }

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        int index = IDS.indexOf(after);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown HUD element " + after);
        }
        IDS.add(index + 1, id);
        ELEMENTS.add(index + 1, element);
    }

    public static List<Identifier> ids() {
        return List.copyOf(IDS);
    }

    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        for (HudElement element : ELEMENTS) {
            element.extractRenderState(graphics, tickCounter);
        }
    }
}
