package minelio.hundred_years_war.entity.goals;

import java.util.EnumSet;

import net.minecraft.class_1352;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.utils.ServerRelationHelper;

/**
 * Melee chase goal that keeps hywTarget set so that commanded pursuit outlives the vanilla target.
 */
public class BaseCombatEntityAttackGoal extends class_1352 {

    protected final BaseCombatEntity mob;
    private final double speedTowardsTarget;

    public BaseCombatEntityAttackGoal(BaseCombatEntity mob, double speed) {
        this.mob = mob;
        this.speedTowardsTarget = speed;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Set the current target in our custom system
        if (mob.method_5968() != null) {
            mob.setHywTarget(mob.method_5968());
        }
        // Runs only while the vanilla target exists and is alive; hywTarget is copied first when
        // present.
        return mob.method_5968() != null && mob.method_5968().method_5805();
    }

    @Override
    public boolean method_6266() {
        return mob.method_5968() != null && mob.method_5968().method_5805();
    }

    @Override
    public void method_6269() {
        mob.method_5942().method_6340();
        mob.method_5988().method_6226(mob.method_5968(), 30.0F, 30.0F);
    }

    @Override
    public void method_6270() {
        // Don't clear hywTarget - we want to continue chasing if commanded
    }

    // Command response - attempt to pursue target even if out of range
    @Override
    public void method_6268() {
        // If we have no hywTarget but have a regular target, set it
        if (mob.getHywTarget() == null && mob.method_5968() != null) {
            mob.setHywTarget(mob.method_5968());
        }

        // If we have a hywTarget, we should actively try to get into range
        if (mob.getHywTarget() != null) {
            double distanceToTarget = mob.method_5649(mob.getHywTarget().method_23317(),
                    mob.getHywTarget().method_23318(), mob.getHywTarget().method_23321());

            // Squared distances are compared, so reach is squared rather than taking a square
            // root.
            boolean canAttack = distanceToTarget <= (mob.getAttackReach() * mob.getAttackReach());

            // If we can't attack, try to move closer (unless we're commanded to hold)
            if (!canAttack && !mob.commandHold() && !mob.isHolding()) {
                pursueTarget();
            }
        }

        // Check if we still consider the entity an enemy
        if (mob.getHywTarget() instanceof BaseCombatEntity) {
            if (!ServerRelationHelper.isEnemyRelation(mob, mob.getHywTarget())) {
                // Target is no longer an enemy, clear both targets
                mob.setHywTarget(null);
                mob.method_5980(null);
            }
        }
    }

    // Aggressive pursuit of the current target
    private void pursueTarget() {
        // Use navigation to move toward the target
        mob.method_5942().method_6335(mob.getHywTarget(), speedTowardsTarget);
    }
}
