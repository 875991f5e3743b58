package minelio.hundred_years_war.client.screen.widgets;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A button that runs its action once when pressed and then again and again while it is held:
 * after a first delay, at a fixed interval. The owning screen calls {@link #tick()} each frame.
 */
public class RepeatButton extends Button {
    /**
     * Hold time before repeating starts.
     */
    private static final long INITIAL_DELAY_MILLIS = 400L;
    /**
     * Time between repeats once repeating.
     */
    private static final long REPEAT_INTERVAL_MILLIS = 75L;

    private final Runnable action;
    private boolean held;
    private long nextRepeatAt;

    public RepeatButton(int x, int y, int width, int height, Component message, Runnable action) {
        // The first press goes through Button's own press handling. The stored action field serves
        // only the repeats in tick().
        super(x, y, width, height, message, button -> action.run(), DEFAULT_NARRATION);
        this.action = action;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        super.onClick(mouseX, mouseY);
        this.held = true;
        // Set after super.onClick has already run the action once, so the first repeat waits the
        // full 400 ms.
        this.nextRepeatAt = System.currentTimeMillis() + INITIAL_DELAY_MILLIS;
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        super.onRelease(mouseX, mouseY);
        this.held = false;
    }

    /**
     * Runs the action again when the button has been held long enough; stops when it is hidden or
     * disabled.
     */
    public void tick() {
        if (!this.held) {
            return;
        }
        if (!this.active || !this.visible) {
            // Clearing held here means a button disabled mid-hold stays stopped, even if
            // re-enabled, until it is pressed again.
            this.held = false;
            return;
        }
        long now = System.currentTimeMillis();
        if (now >= this.nextRepeatAt) {
            this.action.run();
            // Measured from now, not from the missed deadline, so a slow frame delays later
            // repeats instead of firing a burst.
            this.nextRepeatAt = now + REPEAT_INTERVAL_MILLIS;
        }
    }

    public boolean isHeld() {
        return this.held;
    }
}
