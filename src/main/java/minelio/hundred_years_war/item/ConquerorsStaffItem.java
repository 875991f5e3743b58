package minelio.hundred_years_war.item;

import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.config.RecruitBalanceConfig;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.recruitment.PlayerRecruitmentData;
import minelio.hundred_years_war.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.recruitment.data.RecruitmentConfig;

/**
 * Staff that summons the player's selected army and charges the configured experience cost.
 */
public class ConquerorsStaffItem extends class_1792 {

    public ConquerorsStaffItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public int method_7881(class_1799 stack) {
        // 20 ticks, which is one second at the normal tick rate.
        return 20;
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8953;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        player.method_6019(hand);
        return class_1271.method_22427(player.method_5998(hand));
    }

    /**
     * Spawning runs only when field_9236 is false and only for players. The stack is returned as
     * it is either way, so the staff is never used up.
     */
    @Override
    public @NotNull class_1799 method_7861(@NotNull class_1799 stack, @NotNull class_1937 world, @NotNull class_1309 entityLiving) {
        if (entityLiving instanceof class_1657 player) {
            if (!world.field_9236) {
                spawnArmy(world, player);
            }
            return stack;
        }
        return stack;
    }

    /**
     * The config lookup and the recruit check both return before anything spawns. Experience is
     * removed only after every unit has been placed.
     */
    private void spawnArmy(class_1937 world, class_1657 player) {
        PlayerRecruitmentData.RecruitmentSelection selection = PlayerRecruitmentData.getPlayerSelection(player);


        RecruitmentConfig.ArmyLevelConfig armyConfig = RecruitmentConfigManager.getArmyLevelConfig(
                selection.getCategoryId(),
                selection.getUnitTypeId(),
                selection.getLevel()
        );

        if (armyConfig == null) {
            player.method_7353(class_2561.method_43471("message.hundred_years_war.army_config_not_found"), true);
            return;
        }


        // When recruiting is refused, the message separates an experience shortfall from any other
        // refusal.
        if (!RecruitmentConfigManager.canPlayerRecruit(player, selection.getCategoryId(), selection.getUnitTypeId(), selection.getLevel())) {
            int playerExp = getTotalExperience(player);
            int requiredExp = armyConfig.getExpCost();

            if (playerExp < requiredExp) {
                player.method_7353(class_2561.method_43469("message.hundred_years_war.not_enough_exp_detail", requiredExp, playerExp), true);
            } else {
                player.method_7353(class_2561.method_43471("message.hundred_years_war.cannot_recruit_army"), true);
            }
            return;
        }


        for (RecruitmentConfig.UnitEntry unitEntry : armyConfig.getUnits()) {
            int count = unitEntry.getCountRange().getRandomCount();
            class_2960 entityRL = new class_2960(unitEntry.getEntityType());
            class_1299<?> entityType = (class_1299<?>) class_7923.field_41177.method_10223(entityRL);

            for (int i = 0; i < count; i++) {
                // Each unit gets its own random search around the player's block, so units spread
                // out instead of piling onto one spot.
                class_243 spawnPos = findSafeSpawnPosition(world, player.method_24515(), 5, 5);
                if (spawnPos == null) {
                    // This is the fallback when no candidate passed, so the unit spawns at the
                    // player's own block.
                    spawnPos = player.method_24515().method_46558();
                }

                class_1297 entity = entityType.method_5883(world);
                if (entity instanceof BaseCombatSupport baseCombatSupport) {

                    // Units of creative players get no UUID assigned here.
                    if (!player.method_7337()) {
                        baseCombatSupport.method_6732(player.method_5667());
                    }
                    baseCombatSupport.setEquipment(unitEntry.getEquipmentLevel());
                    baseCombatSupport.asLivingEntity().method_5814(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350);
                    baseCombatSupport.setHomePosition(new class_2338((int) spawnPos.field_1352, (int) spawnPos.field_1351, (int) spawnPos.field_1350));

                    if (entity instanceof BaseCombatEntity baseCombatEntity) {
                        // Freshly summoned units of non-creative, non-operator players start weakened
                        if (RecruitBalanceConfig.ENABLE_RECRUIT_BALANCE && !player.method_7337() && !player.method_5687(2)) {
                            // The timer and both effects share SUMMON_DEBUFF_DURATION, so change
                            // them together.
                            baseCombatEntity.setSummonWeaknessTimer(RecruitBalanceConfig.SUMMON_DEBUFF_DURATION);

                            // Config levels count from 1 while effect amplifiers count from 0, so
                            // a level of 2 becomes amplifier 1.
                            baseCombatEntity.method_6092(new class_1293(
                                    class_1294.field_5909,
                                    RecruitBalanceConfig.SUMMON_DEBUFF_DURATION,
                                    RecruitBalanceConfig.SLOWNESS_LEVEL - 1,
                                    false,
                                    true,
                                    true
                            ));
                            baseCombatEntity.method_6092(new class_1293(
                                    class_1294.field_5911,
                                    RecruitBalanceConfig.SUMMON_DEBUFF_DURATION,
                                    RecruitBalanceConfig.WEAKNESS_LEVEL - 1,
                                    false,
                                    true,
                                    true
                            ));
                        }
                    }

                    // Added to the world only after owner, equipment, position and home are set.
                    world.method_8649(baseCombatSupport.asLivingEntity());
                    spawnParticles(world, entity.method_23317(), entity.method_23318(), entity.method_23321());
                }
            }
        }


        // Charged after spawning. removeExperience clamps the result at zero.
        removeExperience(player, armyConfig.getExpCost());

        player.method_7353(class_2561.method_43469("message.hundred_years_war.army_summoned",
                class_2561.method_43471(armyConfig.getTranslationKey())), true);
    }

    /**
     * Tries up to 10 random columns within range of centerPos; a range of 5 gives offsets from -5
     * to 5 via nextInt(11) - 5. Each column is scanned upward from 1 to heightLimit first, then
     * downward from the center level, so spots above the player are preferred. Returns null when
     * every try fails.
     */
    private class_243 findSafeSpawnPosition(class_1937 world, class_2338 centerPos, int range, int heightLimit) {
        Random random = new Random();

        for (int i = 0; i < 10; i++) {
            int offsetX = random.nextInt(range * 2 + 1) - range;
            int offsetZ = random.nextInt(range * 2 + 1) - range;

            int newX = centerPos.method_10263() + offsetX;
            int newZ = centerPos.method_10260() + offsetZ;

            for (int yOffset = 1; yOffset <= heightLimit; yOffset++) {
                class_2338 pos = new class_2338(newX, centerPos.method_10264() + yOffset, newZ);
                if (isSafeSpawnLocation(world, pos)) {
                    // Adding 0.5 on x and z puts the unit in the middle of the block.
                    return new class_243(newX + 0.5, pos.method_10264(), newZ + 0.5);
                }
            }

            for (int yOffset = 0; yOffset <= heightLimit; yOffset++) {
                class_2338 pos = new class_2338(newX, centerPos.method_10264() - yOffset, newZ);
                if (isSafeSpawnLocation(world, pos)) {
                    return new class_243(newX + 0.5, pos.method_10264(), newZ + 0.5);
                }
            }
        }
        return null;
    }

    /**
     * Needs a supporting block below plus two clear blocks, at pos and directly above it.
     */
    private boolean isSafeSpawnLocation(class_1937 world, class_2338 pos) {
        class_2680 blockStateBelow = world.method_8320(pos.method_10074());
        if (!blockStateBelow.method_51367()) {
            return false;
        }

        class_2680 blockStateAtPos = world.method_8320(pos);
        class_2680 blockStateAbove = world.method_8320(pos.method_10084());

        return blockStateAtPos.method_26215() && blockStateAbove.method_26215();
    }

    /**
     * Makes 40 single-particle calls, each with its own random offset. offsetY ranges from 0.5 to
     * 1.0, so the burst rises.
     */
    private void spawnParticles(class_1937 world, double x, double y, double z) {
        int particleCount = 40;
        if (world instanceof class_3218 serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = (world.field_9229.method_43058() - 0.5) * 1.0;
                double offsetY = world.field_9229.method_43058() * 0.5 + 0.5;
                double offsetZ = (world.field_9229.method_43058() - 0.5) * 1.0;

                serverLevel.method_14199(
                        class_2398.field_11204,
                        x, y + 0.5, z,
                        1,
                        offsetX, offsetY, offsetZ,
                        0.0
                );
            }
        }
    }

    // Total experience points needed to reach the given level from zero
    private int getTotalExperienceForLevel(int level) {
        // Negative levels count as 0. For example, level 16 gives 256 + 96 = 352, level 17 gives
        // 394 and level 32 gives 1628.
        if (level < 0) {
            return 0;
        }
        else if (level <= 16) {
            return (level * level) + (6 * level);
        } else if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360);
        } else {
            return (int) (4.5 * level * level - 162.5 * level + 2220);
        }
    }

    private int getTotalExperience(class_1657 player) {
        // Adds the partial progress toward the next level to the total for the whole levels. The
        // float product is truncated.
        int currentExp = (int) (player.field_7510 * (float)player.method_7349()) + getTotalExperienceForLevel(player.field_7520);
        return currentExp;
    }

    private void removeExperience(class_1657 player, int amount) {
        // The total must be read before the fields are zeroed. Zeroing level and progress and then
        // adding newExp back lets the level be worked out again from the points.
        int currentExp = (int) (player.field_7510 * (float)player.method_7349()) + getTotalExperienceForLevel(player.field_7520);
        int newExp = Math.max(0, currentExp - amount);

        player.field_7520 = 0;
        player.field_7510 = 0;
        player.method_7255(newExp);
    }
}
