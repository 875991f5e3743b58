package minelio.hundred_years_war.client.freecam.util;

import net.minecraft.client.Options;
import net.minecraft.client.player.KeyboardInput;

import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;

/**
 * Variant of KeyboardInput including only physical keys
 */
public final class PhysicalKeyboardInput extends KeyboardInput {
	private final Options options;

	/**
	 * Constructs a PhysicalKeyboardInput object to store the state of pressed buttons for movement keys
	 *
	 * @param options Object containing the game's keyboard settings
	 */
	public PhysicalKeyboardInput(Options options) {
		super(options);
		this.options = options;
	}

	/**
	 * Determines if any movement keys are pressed, and applies the results to this object's attributes
	 *
	 * @param slowDown Whether the movement impulses should be scaled down
	 * @param slowDownFactor Factor applied to the movement impulses when slowDown is set
	 */
	@Override
	public void tick(boolean slowDown, float slowDownFactor) {
		// super.tick is never called, so the state comes only from HywInputRouter.isPhysicalDown.
		this.up = HywInputRouter.isPhysicalDown(this.options.keyUp);
		this.down = HywInputRouter.isPhysicalDown(this.options.keyDown);
		this.left = HywInputRouter.isPhysicalDown(this.options.keyLeft);
		this.right = HywInputRouter.isPhysicalDown(this.options.keyRight);
		// Opposing keys held together cancel to 0.
		this.forwardImpulse = calculateImpulse(this.up, this.down);
		this.leftImpulse = calculateImpulse(this.left, this.right);
		this.jumping = HywInputRouter.isPhysicalDown(this.options.keyJump);
		this.shiftKeyDown = HywInputRouter.isPhysicalDown(this.options.keyShift);
		// Only the horizontal impulses are scaled; jumping and shift stay plain booleans. For
		// example, 1 with a factor of 0.3 gives 0.3.
		if (slowDown) {
			this.leftImpulse *= slowDownFactor;
			this.forwardImpulse *= slowDownFactor;
		}
	}

	/**
	 * Convert boolean key presses to one scalar axis value
	 *
	 * @param positive Whether the key is pressed to indicate forward / left movement
	 * @param negative Whether the key is pressed to indicate backward / right movement
	 * @return Axis value representing movement direction, or zero if direction
	 * can't be determined (both directions pressed, or neither pressed)
	 */
	private static float calculateImpulse(boolean positive, boolean negative) {
		if (positive == negative) {
			return 0f;
		}
		return positive ? 1f : -1f;
	}
}
