package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.Singulo;
import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends a WorkConsole view to the client's open menu as a single NBT value.
 */
public record WorkConsoleViewPayload(int containerId, CompoundTag view) implements CustomPacketPayload {
    public static final Type<WorkConsoleViewPayload> TYPE = new Type<>(Singulo.id("work_console_view"));

    /**
     * Wire order is the container id as a VarInt, then the view compound. Both sides must use this
     * same codec.
     */
    public static final StreamCodec<ByteBuf, WorkConsoleViewPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WorkConsoleViewPayload::containerId,
            ByteBufCodecs.COMPOUND_TAG,
            WorkConsoleViewPayload::view,
            WorkConsoleViewPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WorkConsoleViewPayload payload, IPayloadContext context) {
        // Menu access happens inside enqueueWork, on the main thread. A view that arrives when no
        // matching menu is open is dropped.
        context.enqueueWork(() -> {
            // A stale one left over from the previous screen has a different container id.
            if (context.player().containerMenu instanceof WorkConsoleMenu menu
                    && menu.containerId == payload.containerId()) menu.receive(payload.view());
        });
    }
}
