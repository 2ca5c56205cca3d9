package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.android.work.WorkConsoleActionPayload;
import io.github.zensavan.singulo.android.work.WorkConsoleViewPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers every Singulo payload with its direction, codec and handler. The handlers live in
 * their payload classes (package-private here) and move their work to the main thread
 * themselves.
 */
public final class SinguloNetwork {
    /** Network version; both sides must agree on it. */
    private static final String VERSION = "1";

    private SinguloNetwork() {
    }

    /** Mod-bus listener for {@link RegisterPayloadHandlersEvent}. */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);
        // Server to client.
        registrar.playToClient(MonitorPayload.TYPE, MonitorPayload.STREAM_CODEC, MonitorPayload::handle);
        registrar.playToClient(WorkConsoleViewPayload.TYPE, WorkConsoleViewPayload.STREAM_CODEC,
                WorkConsoleViewPayload::handle);
        // Client to server.
        registrar.playToServer(GlassesHeightPayload.TYPE, GlassesHeightPayload.STREAM_CODEC,
                GlassesHeightPayload::handle);
        registrar.playToServer(MachineRecipeTransferPayload.TYPE, MachineRecipeTransferPayload.STREAM_CODEC,
                MachineRecipeTransferPayload::handle);
        registrar.playToServer(MonitorRequestPayload.TYPE, MonitorRequestPayload.STREAM_CODEC,
                MonitorRequestPayload::handle);
        registrar.playToServer(RenameAndroidPayload.TYPE, RenameAndroidPayload.STREAM_CODEC,
                RenameAndroidPayload::handle);
        registrar.playToServer(SideConfigPayload.TYPE, SideConfigPayload.STREAM_CODEC, SideConfigPayload::handle);
        registrar.playToServer(WorkConsoleActionPayload.TYPE, WorkConsoleActionPayload.STREAM_CODEC,
                WorkConsoleActionPayload::handle);
        // The server checks hasChannel before sending these two, so a client without them can
        // still join; it just misses the ending screen and the galaxy list.
        PayloadRegistrar optional = registrar.optional();
        optional.playToClient(EndingPayload.TYPE, EndingPayload.STREAM_CODEC, EndingPayload::handle);
        optional.playToClient(GalaxyPayload.TYPE, GalaxyPayload.STREAM_CODEC, GalaxyPayload::handle);
    }
}
