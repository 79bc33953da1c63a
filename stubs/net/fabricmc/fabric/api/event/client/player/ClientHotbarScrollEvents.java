// Stand-in for Fabric API's hotbar scroll event: the scroll goes through only when every
// handler allows it.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.entity.player.Inventory;

public final class ClientHotbarScrollEvents {
    public static final Event<Allow> ALLOW = new Event<>(handlers -> (inventory, selectedSlot, scrollDirection, horizontalAmount, verticalAmount) -> {
        for (Allow handler : handlers) {
            if (!handler.allowScroll(inventory, selectedSlot, scrollDirection, horizontalAmount, verticalAmount)) {
                return false;
            }
        }
        return true;
    });

    private ClientHotbarScrollEvents() {
    }

    @FunctionalInterface
    public interface Allow {
        boolean allowScroll(Inventory inventory, int selectedSlot, int scrollDirection, double horizontalAmount, double verticalAmount);
    }
}
