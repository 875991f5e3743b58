// Stand-in for the Better Combat mod net.bettercombat.client.animation.PlayerAttackAnimatable: only what this mod calls.
package net.bettercombat.client.animation;

import net.bettercombat.logic.AnimatedHand;

public interface PlayerAttackAnimatable {
    void playAttackAnimation(String name, AnimatedHand animatedHand, float length, float upswing);

    void stopAttackAnimation(float length);
}
