/*
 * Sends RecruitmentOrderPacket orders, each entry naming a category, a unit, a level and a count,
 * and records the message keys the server sends back to the player. The tests cover refusals for
 * missing experience, a missing level and a zero count; a survival order taking its iron and
 * experience; a cancelled order dropping its iron where the recruitment flag stood; and a creative
 * order whose units appear only after the manager has been ticked past its creative delay.
 */
package minelio.hundred_years_war.main.recruitment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagCancelPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket.RecruitmentEntry;
import minelio.hundred_years_war.main.utils.WorldTickCounter;

/** Recruitment orders: placed from the recruitment screen's packet, checked against the cost, delivered when due. */
class RecruitmentOrderTest {
    private final TestWorld world = new TestWorld();
    /**
     * A new test instance per method means this list starts empty in each test.
     */
    private final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
        RecruitmentConfigManager.loadAllConfigs();
    }

    /**
     * Counts the militia entities now in the level, which is how delivery is observed.
     */
    private List<BaseCombatEntity> units() {
        return world.level.getAllEntities().stream()
                .filter(e -> e.getType() == HywEntityRegistry.MILITIA.get()).map(BaseCombatEntity.class::cast).toList();
    }

    @Test
    void orderWithoutExperienceIsRefused() {
        ServerPlayer player = world.join("Poor", false, messages);
        PacketLoop.reset();
        // A new player has no experience, so a valid order for two level-1 militia is refused.
        PacketLoop.sendToServer(new RecruitmentOrderPacket(List.of(new RecruitmentEntry("melee_infantry", "militia", 1, 2))), player);
        assertEquals(List.of("message.hundred_years_war.not_enough_exp_detail"), messages);

        messages.clear();
        // The player still has no experience, yet a non-existent level is reported as invalid, so
        // the level is checked before the cost.
        PacketLoop.sendToServer(new RecruitmentOrderPacket(List.of(new RecruitmentEntry("melee_infantry", "militia", 7, 1))), player);
        assertEquals(List.of("message.hundred_years_war.recruitment_order_invalid"), messages, "no such level");
        messages.clear();
        // A count of 0 gets its own refusal, even though the entry names a valid unit and level.
        PacketLoop.sendToServer(new RecruitmentOrderPacket(List.of(new RecruitmentEntry("melee_infantry", "militia", 1, 0))), player);
        assertEquals(List.of("message.hundred_years_war.recruitment_order_empty"), messages);
    }

    @Test
    void survivalOrderTakesItsMaterials() {
        ServerPlayer player = world.join("Sergeant", false, messages);
        player.experienceLevel = 10;
        PacketLoop.reset();
        RecruitmentOrderPacket order = new RecruitmentOrderPacket(List.of(new RecruitmentEntry("melee_infantry", "militia", 1, 2)));
        PacketLoop.sendToServer(order, player);
        // Level 10 covers the experience cost, so the missing iron is what refuses the order.
        assertEquals(List.of("message.hundred_years_war.recruitment_missing_item"), messages, "two iron ingots are wanted");

        messages.clear();
        player.getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
        PacketLoop.sendToServer(order, player);
        assertEquals(List.of("message.hundred_years_war.recruitment_order_created"), messages);
        // 3 ingots were given and 1 is left, so 2 were taken for an order of two militia.
        assertEquals(1, player.getInventory().countItem(Items.IRON_INGOT));
        assertTrue(player.experienceLevel < 10);
    }

    @Test
    void cancelledOrderRefundsItsMaterials() {
        ServerPlayer player = world.join("Deserter", false, messages);
        player.experienceLevel = 10;
        player.getInventory().add(new ItemStack(Items.IRON_INGOT, 2));
        PacketLoop.reset();
        PacketLoop.sendToServer(new RecruitmentOrderPacket(List.of(new RecruitmentEntry("melee_infantry", "militia", 1, 2))), player);
        // Placing an order puts a RecruitmentFlagEntity in the level; the test takes the first
        // flag it finds.
        RecruitmentFlagEntity flag = world.level.getAllEntities().stream()
                .filter(RecruitmentFlagEntity.class::isInstance).map(RecruitmentFlagEntity.class::cast).findFirst().orElseThrow();

        // The cancel packet names the order through the flag's order id. The refund is counted
        // across all iron item entities in the level, not in the player's inventory.
        PacketLoop.sendToServer(new RecruitmentFlagCancelPacket(flag.getRecruitmentOrderId()), player);
        int refunded = world.level.getAllEntities().stream().filter(ItemEntity.class::isInstance).map(ItemEntity.class::cast)
                .filter(item -> item.getItem().is(Items.IRON_INGOT)).mapToInt(item -> item.getItem().getCount()).sum();
        assertEquals(2, refunded, "the iron lies where the flag stood");
    }

    @Test
    void creativeOrderIsDeliveredWhenDue() {
        ServerPlayer player = world.join("Captain", false, messages);
        // In creative mode the order goes through with no iron and no experience.
        player.setGameMode(GameType.CREATIVE);
        PacketLoop.reset();
        PacketLoop.sendToServer(new RecruitmentOrderPacket(List.of(new RecruitmentEntry("melee_infantry", "militia", 1, 2))), player);
        assertEquals(List.of("message.hundred_years_war.recruitment_order_created"), messages);
        assertTrue(units().isEmpty(), "nothing arrives at once");

        // The manager is driven directly with explicit tick numbers, starting from the world's
        // current total and ending 200 ticks past the creative delay. The level itself is never
        // ticked.
        long now = WorldTickCounter.get(world.level).getTotalWorldTicks();
        RecruitmentOrderManager orders = RecruitmentOrderManager.get(world.level);
        for (long tick = now; tick <= now + RecruitmentOrderManager.CREATIVE_RECRUIT_TICKS + 200; tick++) {
            orders.tick(world.level, tick);
        }
        assertEquals(2, units().size());
        // Each delivered unit records the ordering player as its owner.
        assertTrue(units().stream().allMatch(u -> player.getUUID().equals(u.getOwnerUUID())));
    }
}
