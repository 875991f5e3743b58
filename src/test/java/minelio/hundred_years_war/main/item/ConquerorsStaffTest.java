/*
 * Finishes a Conqueror's staff use for an operator and then for a plain player, both on a stone
 * pad, and compares the summon weakness timers of each player's units. Recruitment configs load
 * once together with the registries, before any summon. Units are told apart by owner UUID.
 */
package minelio.hundred_years_war.main.item;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** Conqueror's staff: a finished use summons the selected army; only a non-operator's recruits start weakened. */
class ConquerorsStaffTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
        RecruitmentConfigManager.loadAllConfigs();
    }

    /** The summoner's militia once the staff's use completes, as the game ends a use. */
    private List<BaseCombatEntity> summon(ServerPlayer player) {
        player.experienceLevel = 10;
        // finishUsingItem is called directly on a fresh stack, without the hold time of a normal
        // use.
        new ItemStack(HywItemRegistry.CONQUERORS_STAFF.get()).finishUsingItem(world.level, player);
        // Filters by owner, so the second call's list holds only the plain player's units and none
        // of the operator's from the first call.
        return world.level.getAllEntities().stream().filter(e -> e instanceof BaseCombatEntity unit && player.getUUID().equals(unit.getOwnerUUID()))
                .map(BaseCombatEntity.class::cast).toList();
    }

    @Test
    void onlyNonOperatorsRecruitsStartWeakened() {
        // A 13 by 13 stone layer at y 0 around the origin gives the summoned units ground to stand
        // on.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                world.level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        List<BaseCombatEntity> opUnits = summon(world.join("Op", true));
        assertFalse(opUnits.isEmpty());
        // Operator units start with a timer of zero, and every plain player's unit starts above
        // zero.
        assertTrue(opUnits.stream().allMatch(u -> u.getSummonWeaknessTimer() == 0));
        List<BaseCombatEntity> plainUnits = summon(world.join("Plain", false));
        assertFalse(plainUnits.isEmpty());
        assertTrue(plainUnits.stream().allMatch(u -> u.getSummonWeaknessTimer() > 0));
    }
}
