package minelio.hundred_years_war.client.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;

/**
 * Transport workstation: its 27-slot storage above the player inventory, on the vanilla chest
 * background.
 */
public class TransportWorkstationScreen extends AbstractStorageWorkstationScreen<TransportWorkstationScreenHandler> {
    /**
     * Only binds the shared storage workstation screen to the transport handler type. It adds no
     * layout or drawing of its own.
     */
    public TransportWorkstationScreen(TransportWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }
}
