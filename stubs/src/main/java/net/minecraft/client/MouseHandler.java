// Stand-in for Minecraft 1.21.1 net.minecraft.client.MouseHandler: only what this mod calls.
package net.minecraft.client;

// Holds the cursor position and button state that whoever feeds input sets.
public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // The cursor position from the window, stored.
    private void onMove(long windowPointer, double xpos, double ypos) {
        this.accumulatedDX += xpos - this.xpos;
        this.accumulatedDY += ypos - this.ypos;
        this.xpos = xpos;
        this.ypos = ypos;
    }

    // A button press (action 1) or release (action 0) from the window, stored.
    private void onPress(long windowPointer, int button, int action, int modifiers) {
        boolean pressed = action == 1;
        if (button == 0) {
            this.isLeftPressed = pressed;
        } else if (button == 1) {
            this.isRightPressed = pressed;
        } else if (button == 2) {
            this.isMiddlePressed = pressed;
        }
    }

    /**
     * Scrolling is dropped here; Minecraft passes it to the open screen or the hotbar.
     */
    private void onScroll(long windowPointer, double xOffset, double yOffset) {
    }

    public boolean isLeftPressed() {
        return this.isLeftPressed;
    }

    public boolean isMiddlePressed() {
        return this.isMiddlePressed;
    }

    public boolean isRightPressed() {
        return this.isRightPressed;
    }

    public double xpos() {
        return this.xpos;
    }

    public double ypos() {
        return this.ypos;
    }

    public void setIgnoreFirstMove() {
    }

    public boolean isMouseGrabbed() {
        return this.mouseGrabbed;
    }

    public void grabMouse() {
        this.mouseGrabbed = true;
    }

    public void releaseMouse() {
        this.mouseGrabbed = false;
    }

    /**
     * Only clears the accumulated movement here; Minecraft turns the player by it first.
     */
    public void turnPlayer(double movementTime) {
        this.accumulatedDX = 0.0;
        this.accumulatedDY = 0.0;
    }

    public void handleAccumulatedMovement() {
    }
}
