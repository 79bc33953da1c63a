/*
 * Adds a GUI element render state directly to the render state held inside a GuiGraphicsExtractor.
 * It reaches that non-public field by reflection and reports any failure as a false result instead
 * of throwing.
 */
package fr.zalvilio.atlas.client;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

final class AtlasGuiRenderAccess {
    /**
     * Resolved once when the class loads; if it is null, every submit call returns false without
     * trying.
     */
    private static final Field GUI_RENDER_STATE_FIELD = guiRenderStateField();

    private AtlasGuiRenderAccess() {
    }

    /**
     * Returns true only when the element was added; an access or cast failure gives false.
     */
    static boolean submit(GuiGraphicsExtractor graphics, GuiElementRenderState state) {
        if (GUI_RENDER_STATE_FIELD == null) {
            return false;
        }

        try {
            ((GuiRenderState) GUI_RENDER_STATE_FIELD.get(graphics)).addGuiElement(state);
            return true;
        } catch (IllegalAccessException | ClassCastException exception) {
            return false;
        }
    }

    // Looks up the non-public render state field; null when it is unavailable.
    private static Field guiRenderStateField() {
        try {
            Field field = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException | SecurityException exception) {
            return null;
        }
    }

}
