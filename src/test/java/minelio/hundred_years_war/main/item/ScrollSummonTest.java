/*
 * Uses an archer scroll as a survival player and checks whether and where an archer appears.
 * Looking at the sky summons nothing. Aiming at stone summons an archer that the player owns,
 * needs supply and has the default strategy. Aiming at a spot whose space is blocked places the
 * archer further ahead. Archers are found by entity type across the whole level.
 */
package minelio.hundred_years_war.main.item;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** Scroll summons: a survival player aiming at a block calls up a unit of their own and uses the scroll. */
class ScrollSummonTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    /**
     * Collected fresh on each call, so a count includes every archer spawned so far.
     */
    private List<Entity> archers() {
        return world.level.getAllEntities().stream().filter(e -> e.getType() == HywEntityRegistry.ARCHER.get()).toList();
    }

    @Test
    void emptyScrollSummonsAnOwnedSuppliedUnit() {
        ServerPlayer player = world.join("Summoner", false);
        // A single stone block at (0, -1, 0), the only block the downward look can hit.
        world.level.setBlock(new BlockPos(0, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        // A stack of two, so a successful use shows as the count dropping to one.
        ItemStack scroll = new ItemStack(HywItemRegistry.SCROLL_ARCHER.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, scroll);

        player.setXRot(-90f); // looking up at the sky: nothing to summon on
        scroll.getItem().use(world.level, player, InteractionHand.MAIN_HAND);
        assertTrue(archers().isEmpty());
        // A failed aim leaves the stack untouched.
        assertEquals(2, scroll.getCount());

        player.setXRot(90f); // looking down at the stone
        scroll.getItem().use(world.level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, archers().size());
        BaseCombatEntity archer = (BaseCombatEntity) archers().get(0);
        assertEquals(player.getUUID(), archer.getOwnerUUID());
        // A scroll unit needs supply and keeps the default attack strategy.
        assertTrue(archer.requiresSupply());
        assertEquals(AttackStrategy.DEFAULT, archer.getAttackStrategy());
        assertEquals(1, scroll.getCount(), "the scroll is used up");
    }

    @Test
    void blockedSpotSummonsAheadOfThePlayer() {
        ServerPlayer player = world.join("Summoner", false);
        world.floor(-3, -3, 3, 3);
        // Stone at (0, 1, 1) takes the space above the aimed floor block, so the unit cannot stand
        // at (0, 0, 1).
        world.level.setBlock(new BlockPos(0, 1, 1), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(0.5, 0, 0.5);
        player.setYRot(0f); // facing south (+z)
        player.setXRot(60f); // looking at the floor block (0, -1, 1), whose upper space is blocked
        ItemStack scroll = new ItemStack(HywItemRegistry.SCROLL_ARCHER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, scroll);
        scroll.getItem().use(world.level, player, InteractionHand.MAIN_HAND);
        // One block further along +z, on the far side of the blocked spot from the player.
        assertEquals(new BlockPos(0, 0, 2), archers().get(0).blockPosition(), "the unit stands ahead, not behind");
    }
}
