/*
 * Callback that receives an animation key on a spell visual sync update.
 */
package minelio.hundred_years_war.client.utils;

public interface IronSpellVisualSyncAnimationBridge {
    void hyw$onIronSpellVisualSyncUpdated(String animationKey);
}
