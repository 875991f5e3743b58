// Stand-in for Minecraft 1.21.1 net.minecraft.client.Minecraft: only what this mod calls.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Deque;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * One client instance, made on first use: it holds the player, level, screen and options that
 * whoever starts the client sets. Tasks given to execute() run at once on the calling thread.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public Overlay overlay;
    public Entity cameraEntity;
    public Entity crosshairPickEntity;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ItemRenderer itemRenderer;
    private final TextureManager textureManager = new TextureManager();
    private EntityModelSet entityModels;
    private final SoundManager soundManager = new SoundManager();
    private final ClientTelemetryManager telemetryManager = new ClientTelemetryManager();
    private final Window window = new Window();
    private final Deque<Screen> guiLayers = new ArrayDeque<>();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private BlockRenderDispatcher blockRenderer;
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private boolean pause;
    private final Thread gameThread = Thread.currentThread();

    protected Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Unlike Minecraft, opening a screen here does not release held key mappings, and a null
     * screen with no level just clears instead of opening the title screen.
     */
    public void setScreen(Screen guiScreen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.guiLayers.clear();
        this.screen = guiScreen;
        if (guiScreen != null) {
            this.mouseHandler.releaseMouse();
            guiScreen.added();
            guiScreen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        } else {
            this.mouseHandler.grabMouse();
        }
    }

    public void pushGuiLayer(Screen screen) {
        if (this.screen == null) {
            this.setScreen(screen);
            return;
        }
        this.guiLayers.push(this.screen);
        this.screen = screen;
        screen.added();
        screen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
    }

    public void popGuiLayer() {
        if (this.guiLayers.isEmpty()) {
            this.setScreen(null);
            return;
        }
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = this.guiLayers.pop();
    }

    public Window getWindow() {
        return this.window;
    }

    /**
     * Minecraft runs the task inline only on its own thread and queues it from other threads; here
     * every caller runs it directly.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Runs at once here, whereas Minecraft always queues the task for its task loop.
     */
    public void tell(Runnable task) {
        task.run();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.gameThread;
    }

    public Overlay getOverlay() {
        return this.overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean hasSingleplayerServer() {
        return this.singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
    }

    public boolean isLocalServer() {
        return this.singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    public void setCurrentServer(ServerData currentServer) {
        this.currentServer = currentServer;
    }

    public Entity getCameraEntity() {
        return this.cameraEntity;
    }

    public void setCameraEntity(Entity viewingEntity) {
        this.cameraEntity = viewingEntity;
    }

    public boolean isPaused() {
        return this.pause;
    }

    public void setPaused(boolean pause) {
        this.pause = pause;
    }

    public DeltaTracker getTimer() {
        return this.timer;
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return this.itemRenderer;
    }

    public void setItemRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void setBlockRenderer(BlockRenderDispatcher blockRenderer) {
        this.blockRenderer = blockRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return this.blockRenderer;
    }

    public ClientTelemetryManager getTelemetryManager() {
        return this.telemetryManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public EntityModelSet getEntityModels() {
        // Made on first use: building the model set bakes every layer definition.
        if (this.entityModels == null) {
            this.entityModels = new EntityModelSet();
        }
        return this.entityModels;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Fixed to false here; Minecraft derives it from the graphics option.
     */
    public static boolean useShaderTransparency() {
        return false;
    }

    /**
     * Fixed to false here; Minecraft is true for fancy or fabulous graphics.
     */
    public static boolean useFancyGraphics() {
        return false;
    }

    /**
     * Always true here; Minecraft reports whether the window has focus.
     */
    public boolean isWindowActive() {
        return true;
    }

    /**
     * Always 0 here; Minecraft reports the frames counted over the last second.
     */
    public int getFps() {
        return 0;
    }
}
