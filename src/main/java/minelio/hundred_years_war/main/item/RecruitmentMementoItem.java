package minelio.hundred_years_war.main.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.recruitment.RecruitmentUnlockData;

/**
 * A keepsake dropped by a defeated leader. Using it unlocks, for the player, the recruitment that
 * its unlock key names in RecruitmentUnlockData (e.g. "desert_raider"); one memento is used up per
 * new unlock, and none when the player already has it.
 */
public class RecruitmentMementoItem extends Item {

    /**
     * Also forms the translation key, e.g. "desert_raider" gives
     * "recruitment.hundred_years_war.unlock.desert_raider", so each key needs that lang entry.
     */
    private final String unlockKey;

    public RecruitmentMementoItem(Item.Properties properties, String unlockKey) {
        super(properties);
        this.unlockKey = unlockKey;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success so the hand swings; the unlock itself happens on the
        // server alone.
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResultHolder.success(stack);
        }

        // Unlocks are stored per player on the overworld's data, so the memento works in any
        // dimension.
        if (RecruitmentUnlockData.get(serverLevel).unlock(player.getUUID(), unlockKey)) {
            // Creative players keep the memento even on a new unlock.
            if (!player.isCreative()) {
                stack.shrink(1);
            }
            // The true flag shows the message on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.hundred_years_war.memento_unlocked",
                    Component.translatable("recruitment.hundred_years_war.unlock." + unlockKey)), true);
            return InteractionResultHolder.consume(stack);
        }

        // A false result from unlock is reported as already unlocked, and the stack is left as it
        // was.
        player.displayClientMessage(Component.translatable("message.hundred_years_war.memento_already_unlocked",
                Component.translatable("recruitment.hundred_years_war.unlock." + unlockKey)), true);
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("item.hundred_years_war.memento.tooltip",
                Component.translatable("recruitment.hundred_years_war.unlock." + unlockKey))
                .withStyle(ChatFormatting.GRAY));
    }
}
