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

    public void turnPlayer(double movementTime) {
        this.accumulatedDX = 0.0;
        this.accumulatedDY = 0.0;
    }

    public void handleAccumulatedMovement() {
    }
}
