// Stand-in for Minecraft 1.21.1 net.minecraft.client.Options: only what this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.platform.InputConstants;

// The client options: the vanilla key mappings on their default keys and the plain settings the mod reads.
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 291, "key.categories.misc");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", 300, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[] {
            new KeyMapping("key.hotbar.1", 49, "key.categories.inventory"),
            new KeyMapping("key.hotbar.2", 50, "key.categories.inventory"),
            new KeyMapping("key.hotbar.3", 51, "key.categories.inventory"),
            new KeyMapping("key.hotbar.4", 52, "key.categories.inventory"),
            new KeyMapping("key.hotbar.5", 53, "key.categories.inventory"),
            new KeyMapping("key.hotbar.6", 54, "key.categories.inventory"),
            new KeyMapping("key.hotbar.7", 55, "key.categories.inventory"),
            new KeyMapping("key.hotbar.8", 56, "key.categories.inventory"),
            new KeyMapping("key.hotbar.9", 57, "key.categories.inventory")
    };
    public KeyMapping[] keyMappings;
    public boolean hideGui;
    public int renderDistance = 12;
    public int simulationDistance = 12;
    public double backgroundOpacity = 0.5;
    public CameraType cameraType = CameraType.FIRST_PERSON;
    public ParticleStatus particles = ParticleStatus.ALL;
    private final OptionInstance<Boolean> operatorItemsTab = OptionInstance.createBoolean("options.operatorItemsTab", false);

    public Options() {
        // Holds only the mappings declared here; Minecraft's list also has mappings such as smooth
        // camera and advancements.
        List<KeyMapping> all = new ArrayList<>(List.of(this.keyAttack, this.keyUse, this.keyUp, this.keyLeft, this.keyDown,
                this.keyRight, this.keyJump, this.keyShift, this.keySprint, this.keyDrop, this.keyInventory, this.keyChat,
                this.keyPlayerList, this.keyPickItem, this.keyCommand, this.keyScreenshot, this.keyTogglePerspective,
                this.keyFullscreen, this.keySwapOffhand));
        all.addAll(List.of(this.keyHotbarSlots));
        this.keyMappings = all.toArray(new KeyMapping[0]);
    }

    public OptionInstance<Boolean> operatorItemsTab() {
        return this.operatorItemsTab;
    }

    /**
     * Returns the stored distance as is; Minecraft caps it by the server's render distance when
     * one is known.
     */
    public int getEffectiveRenderDistance() {
        return this.renderDistance;
    }

    /**
     * The argument is ignored here; Minecraft returns it when the chat-only background option is
     * on.
     */
    public float getBackgroundOpacity(float opacity) {
        return (float) this.backgroundOpacity;
    }

    public int getBackgroundColor(float opacity) {
        return (int) (this.getBackgroundOpacity(opacity) * 255.0F) << 24 & 0xFF000000;
    }

    public CameraType getCameraType() {
        return this.cameraType;
    }

    public void setCameraType(CameraType pointOfView) {
        this.cameraType = pointOfView;
    }

    /**
     * Writes nothing here; Minecraft saves the options to its options file.
     */
    public void save() {
    }
}
