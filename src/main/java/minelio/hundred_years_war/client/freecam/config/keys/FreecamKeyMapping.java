package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * A freecam key with a tap action and a hold action, fed by {@link HywInputRouter}. While the key
 * is held the hold action is asked each tick; once it reports that it acted, the release does
 * nothing more. Otherwise releasing the key runs the tap action.
 */
public class FreecamKeyMapping extends KeyMapping implements HywOwnedKeyMapping {
    private final Runnable action;
    private final HoldAction holdAction;
    /**
     * A press is under way (seen as a click or as the key being down).
     */
    private boolean pressed;
    /**
     * The hold action acted during the current press.
     */
    private boolean holdHandled;

    public FreecamKeyMapping(String translationKey, InputConstants.Type type, int keyCode, String category,
                             Runnable action, HoldAction holdAction) {
        super(translationKey, type, keyCode, category);
        this.action = action;
        this.holdAction = holdAction;
        // Every new instance registers with the router, including each built copy.
        HywInputRouter.register(this);
    }

    /**
     * Called once per client tick.
     */
    public void tick() {
        boolean clicked = false;
        // Drains every queued click, so several presses in one tick count as one press.
        while (HywInputRouter.consumeClick(this)) {
            clicked = true;
        }
        boolean down = HywInputRouter.isDown(this);
        // Stays true across ticks until the release is handled.
        if (clicked || down) {
            this.pressed = true;
        }
        if (!this.pressed) {
            return;
        }

        // Asked again on every tick the key is down, even after it has acted. holdHandled is only
        // ever set to true here.
        if (down && this.holdAction != null && this.holdAction.run()) {
            this.holdHandled = true;
        }

        // A click with the key already up means a tap within one tick, and it runs the tap action
        // at once.
        if (!down) {
            // Released (a tap may press and release within one tick).
            if (!this.holdHandled && this.action != null) {
                this.action.run();
            }
            this.reset();
        }
    }

    /**
     * Forgets the current press and the router's state for this key.
     */
    public void reset() {
        this.pressed = false;
        this.holdHandled = false;
        HywInputRouter.clear(this);
        this.setDown(false);
    }

    public boolean hasAction() {
        return this.action != null;
    }

    public boolean hasHoldAction() {
        return this.holdAction != null;
    }
}
