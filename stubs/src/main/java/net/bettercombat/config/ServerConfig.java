// Stand-in for the Better Combat mod's server config (the type of BetterCombatMod.config): only what this mod calls.
package net.bettercombat.config;

/**
 * Fields start at zero or false in this stub; Better Combat's config gives them defaults.
 */
public class ServerConfig {
    public float combo_reset_rate;
    public float dual_wielding_attack_speed_multiplier;
    public float dual_wielding_main_hand_damage_multiplier;
    public float dual_wielding_off_hand_damage_multiplier;
    public float attack_interval_cap;
    public float target_search_range_multiplier;
    public boolean allow_attacking_thru_walls;
    public boolean allow_reworked_sweeping;
    public float reworked_sweeping_maximum_damage_penalty;
    public int reworked_sweeping_extra_target_count;
    public boolean reworked_sweeping_sound_and_particles_only_for_swords;
    public boolean reworked_sweeping_plays_sound;
    public boolean reworked_sweeping_emits_particles;
    public float upswing_multiplier;

    public float getUpswingMultiplier() {
        return upswing_multiplier;
    }
}
