package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.Codec;

import io.github.zensavan.singulo.registry.SinguloTriggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The ancient records a player has decoded ("x01" from the Last Archivist, "x02" and "x03" from
 * the Genesis birth). They are a player attachment kept across death, and each record is also a
 * milestone, so advancements can wait for it.
 */
public final class AncientRecords {
    /** The mod's player attachments; {@link PrototypeMemories} registers here too. */
    public static final DeferredRegister<AttachmentType<?>> REGISTER =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "singulo");

    /** Ids of the decoded records, in the order they were learned. */
    public static final Supplier<AttachmentType<List<String>>> DECODED = REGISTER
            .register("records", () -> AttachmentType.builder(() -> List.<String>of())
                    .serialize(Codec.STRING.listOf().fieldOf("entries"))
                    .copyOnDeath()
                    .build());

    private AncientRecords() {
    }

    /** The records the player has decoded. */
    public static Collection<String> decoded(ServerPlayer player) {
        return player.getData(DECODED);
    }

    /** Decodes a record for the player: told once in chat, and its milestone is awarded. */
    public static void learn(ServerPlayer player, String record) {
        List<String> known = player.getData(DECODED);
        if (known.contains(record)) return;
        // The default is an immutable empty list, so it is copied before adding.
        List<String> updated = new ArrayList<>(known);
        updated.add(record);
        player.setData(DECODED, updated);
        player.sendSystemMessage(Component.translatable("gui.singulo.records.decoded",
                Component.translatable("gui.singulo.records." + record)).withStyle(ChatFormatting.AQUA));
        SinguloTriggers.milestone(player, "record_" + record);
    }

    /**
     * Awards the milestones of the records already decoded again on login, so advancements added
     * or reset since then catch up with the records.
     */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            for (String record : decoded(player)) SinguloTriggers.milestone(player, "record_" + record);
        }
    }
}
