// Stand-in for Minecraft 1.21.1 net.minecraft.client.Camera: only what this mod calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Holds where the camera is and where it looks; setup() puts it at the entity's eyes.
public class Camera {
    private static final Vector3f FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        // thirdPersonReverse is ignored and a detached camera is not pulled back in this stub;
        // Minecraft turns it round, moves it back from the eyes and uses an eased eye height.
        this.setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        this.setPosition(entity.getEyePosition(partialTick));
    }

    /**
     * Does nothing here; Minecraft's tick eases the stored eye height toward the entity's.
     */
    public void tick() {
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f offset = new Vector3f(dx, dy, -zoom).rotate(this.rotation);
        this.setPosition(new Vec3(this.position.x + (double) offset.x, this.position.y + (double) offset.y, this.position.z + (double) offset.z));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        FORWARDS.rotate(this.rotation, this.forwards);
        UP.rotate(this.rotation, this.up);
        LEFT.rotate(this.rotation, this.left);
    }

    protected void setPosition(double x, double y, double z) {
        this.setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
        this.blockPosition.set(pos.x, pos.y, pos.z);
    }

    public Vec3 getPosition() {
        return this.position;
    }

    public BlockPos getBlockPosition() {
        return this.blockPosition;
    }

    public float getXRot() {
        return this.xRot;
    }

    public float getYRot() {
        return this.yRot;
    }

    public Quaternionf rotation() {
        return this.rotation;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isDetached() {
        return this.detached;
    }

    public Vector3f getLookVector() {
        return this.forwards;
    }

    public Vector3f getUpVector() {
        return this.up;
    }

    public Vector3f getLeftVector() {
        return this.left;
    }

    public void reset() {
        this.level = null;
        this.entity = null;
        this.initialized = false;
    }

    public float getPartialTickTime() {
        return this.partialTickTime;
    }
}
