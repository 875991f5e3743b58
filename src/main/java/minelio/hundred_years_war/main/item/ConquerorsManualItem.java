package minelio.hundred_years_war.main.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.network.packets.OpenManualPacket;

public class ConquerorsManualItem extends Item {

    public ConquerorsManualItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);

        // The packet is sent only when isClientSide is false and only to a ServerPlayer. Both sides
        // return the stack unchanged.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            OpenManualPacket.send(serverPlayer);
        }

        return InteractionResultHolder.success(itemStack);
    }
}
