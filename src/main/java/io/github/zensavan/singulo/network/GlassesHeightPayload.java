/*
 * Lets the client set the height stored on survey glasses held in one hand; the server reads the
 * chosen hand and writes the value only when the stack there is a SurveyGlassesItem.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.work.SurveyGlassesItem;
import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * サーベイグラスの高さの調整(クライアント→サーバ)。
 *
 * 指定した手に持っているサーベイグラスに高さを書き込む。
 */
public record GlassesHeightPayload(boolean offHand, int height) implements CustomPacketPayload {

    public static final Type<GlassesHeightPayload> TYPE =
            new Type<>(Singulo.id("glasses_height"));

    public static final StreamCodec<ByteBuf, GlassesHeightPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, GlassesHeightPayload::offHand,
            ByteBufCodecs.VAR_INT, GlassesHeightPayload::height,
            GlassesHeightPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(GlassesHeightPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // offHand true picks the off hand and false the main hand; the stack is read when the
            // queued task runs on the server thread.
            ItemStack stack = context.player().getItemInHand(payload.offHand
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // Any other item, including an empty hand, makes the request do nothing.
            if (stack.getItem() instanceof SurveyGlassesItem) {
                SurveyGlassesItem.setHeight(stack, payload.height);
            }
        });
    }
}
