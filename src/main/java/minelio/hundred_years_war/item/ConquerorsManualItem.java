package minelio.hundred_years_war.item;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import minelio.hundred_years_war.network.packets.OpenManualPacket;

public class ConquerorsManualItem extends class_1792 {

    public ConquerorsManualItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 itemStack = player.method_5998(hand);

        // The packet is sent only when field_9236 is false and only to a class_3222. Both sides
        // return the stack unchanged.
        if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
            OpenManualPacket.send(serverPlayer);
        }

        return class_1271.method_22427(itemStack);
    }
}
