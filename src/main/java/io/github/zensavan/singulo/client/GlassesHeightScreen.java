/*
 * Lets the player set the glasses' height offset between -4 and 4 pixels from a small panel of
 * buttons. Each change is clamped, written to the held item on the client, and sent to the server
 * along with which hand holds it. Rendering draws the labels and a player preview that briefly
 * wears the held glasses.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.work.SurveyGlassesItem;
import io.github.zensavan.singulo.network.GlassesHeightPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * サーベイメガネの高さ（-4..4 ピクセル）を調整する画面。手に持ったメガネを
 * かぶったプレイヤーのプレビューを表示し、変更はメガネに保存してサーバーへ送る。
 */
public final class GlassesHeightScreen extends Screen {

    private final InteractionHand hand;
    /**
     * Current offset, shown and sent; change clamps it to -4..4, but open takes the item's value
     * as is.
     */
    private int pixels;

    private GlassesHeightScreen(InteractionHand hand, int current) {
        super(Component.translatable("gui.singulo.glasses.title"));
        this.hand = hand;
        this.pixels = current;
    }

    /** 手に持ったメガネの現在の高さで画面を開く。 */
    public static void open(InteractionHand hand) {
        var mc = Minecraft.getInstance();
        // With no player there is no item to read, so no screen opens.
        if (mc.player == null) {
            return;
        }
        mc.setScreen(new GlassesHeightScreen(hand, SurveyGlassesItem.height(mc.player.getItemInHand(hand))));
    }

    /**
     * The panel is 200 wide and centred; a width of 400 gives left 100 and puts the arrow buttons
     * at x 212.
     */
    private int left() {
        return this.width / 2 - 100;
    }

    private int top() {
        return this.height / 2 - 60;
    }

    @Override
    protected void init() {
        int px = left() + 112;
        int py = top() + 26;
        this.addRenderableWidget(Button.builder(Component.literal("▲"), b -> change(1))
                .bounds(px, py, 40, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("▼"), b -> change(-1))
                .bounds(px, py + 48, 40, 20)
                .build());
        // Stepping by -pixels always lands on 0, e.g. 3 - 3.
        this.addRenderableWidget(
                Button.builder(Component.translatable("gui.singulo.glasses.reset"), b -> change(-pixels))
                        .bounds(px + 44, py + 24, 44, 20)
                        .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left() + 60, top() + 104, 80, 20)
                .build());
    }

    private void change(int step) {
        // Clamping and then returning on no change means presses at either limit send nothing.
        int next = Math.max(-4, Math.min(4, pixels + step));
        if (next == pixels) {
            return;
        }
        pixels = next;
        if (minecraft != null && minecraft.player != null) {
            SurveyGlassesItem.setHeight(minecraft.player.getItemInHand(hand), pixels);
        }
        // The boolean tells the server whether the glasses are in the off hand.
        ClientPacketDistributor.sendToServer(new GlassesHeightPayload(hand == InteractionHand.OFF_HAND, pixels));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mx, int my, float partial) {
        super.extractRenderState(gui, mx, my, partial);
        int lx = left();
        int ty = top();
        gui.centeredText(this.font, this.title, this.width / 2, ty, 0xFFFFFF);
        // Positive values get a plus sign, negatives already carry their minus, and 0 shows bare.
        gui.centeredText(
                this.font,
                Component.translatable("gui.singulo.glasses.height", (pixels > 0 ? "+" : "") + pixels),
                lx + 132,
                ty + 54,
                0xFFFFFF);
        gui.centeredText(
                this.font,
                Component.translatable("gui.singulo.glasses.hint"),
                this.width / 2,
                ty + 128,
                0xA0A0A0);

        if (minecraft == null || minecraft.player == null) {
            return;
        }
        var player = minecraft.player;
        var realHead = player.getItemBySlot(EquipmentSlot.HEAD);
        var held = player.getItemInHand(hand);
        // プレビューの間だけ手のメガネを頭に付け、描画後に元へ戻す
        boolean swap = held.getItem() instanceof SurveyGlassesItem;
        if (swap) {
            player.setItemSlot(EquipmentSlot.HEAD, held);
        }
        try {
            gui.fill(lx + 4, ty + 14, lx + 100, ty + 100, 0x60000000);
            // The preview draws into the shaded box from (lx+4, ty+14) to (lx+100, ty+100), and
            // lx+52, ty+57 is that box's centre.
            InventoryScreen.extractEntityInInventoryFollowsMouse(
                    gui,
                    lx + 4,
                    ty + 14,
                    lx + 100,
                    ty + 100,
                    120,
                    player.getEyeHeight() - player.getBbHeight() / 2f + 0.05f,
                    lx + 52,
                    ty + 57,
                    player);
        } finally {
            // Restoring in finally puts the real head item back even if drawing throws, so the
            // preview cannot leave the glasses on the head.
            if (swap) {
                player.setItemSlot(EquipmentSlot.HEAD, realHead);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
