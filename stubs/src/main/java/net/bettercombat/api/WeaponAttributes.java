// Stand-in for the Better Combat mod net.bettercombat.api.WeaponAttributes: only what this mod calls.
package net.bettercombat.api;

public record WeaponAttributes(double attackRange, double rangeBonus, boolean isTwoHanded, String category,
                               Attack[] attacks) {

    public record Attack(Condition[] conditions, HitBoxShape hitbox, double damageMultiplier, double angle,
                         double upswing, float rangeMultiplier, String animation, Sound swingSound) {
    }

    public record Sound(String id, float volume, float pitch, float randomness) {
    }

    public enum Condition {
        NOT_DUAL_WIELDING,
        DUAL_WIELDING_ANY,
        DUAL_WIELDING_SAME,
        DUAL_WIELDING_SAME_CATEGORY,
        NO_OFFHAND_ITEM,
        OFF_HAND_SHIELD,
        MAIN_HAND_ONLY,
        OFF_HAND_ONLY,
        MOUNTED,
        NOT_MOUNTED
    }

    /**
     * Has no constants in this stub, unlike Better Combat, which lists its hitbox shapes.
     */
    public enum HitBoxShape {
    }
}
