// Stand-in for Minecraft's client main class; the real class ships with the game.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * The client: one instance holding the font, renderers, model and atlas lookups, and the level,
 * player and screen in use. Nothing is drawn to a window.
 */
public class Minecraft {
    private static @Nullable Minecraft instance;

    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer();
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable Screen screen;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    /** What the pointer is on; set by a run. */
    public @Nullable HitResult hitResult;
    private final Window window = new Window(427, 240);
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(gameRenderer.getMainCamera());
    private final EntityModelSet entityModels = new EntityModelSet();
    private final LanguageManager languageManager = new LanguageManager();
    private DeltaTracker deltaTracker = DeltaTracker.ZERO;
    private @Nullable ResourceManager resourceManager;
    private final ModelManager modelManager = new ModelManager();
    private final BlockModelResolver blockModelResolver = new BlockModelResolver();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final AtlasManager atlasManager = new AtlasManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true, false);
    private boolean shiftDown;

    /** The client, made on first use. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Whether the "fabulous" transparency shaders are in use; never, without a GPU. */
    public static boolean useShaderTransparency() {
        return false;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** The client's resources; the launcher supplies them. */
    public ResourceManager getResourceManager() {
        if (resourceManager == null) {
            throw new IllegalStateException("No resource manager was set for the client");
        }
        return resourceManager;
    }

    /** The launcher hands the client its resources as the client loads. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** Whether the entity is drawn with the glowing outline; no outline pass runs here. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return false;
    }

    /** Opens a screen (null closes the current one), removing the old and initialising the new. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isPaused() {
        return false;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    /** Left shift held or let go: the Shift modifier screens read and the sneak key's binding. */
    public void holdShift(boolean down) {
        shiftDown = down;
        options.keyShift.setDown(down);
    }

    /** Whether a control key is held; no run holds one. */
    public boolean hasControlDown() {
        return false;
    }
}
