package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The ruins a player has discovered, a player attachment kept across death. Its saved form, a
 * list under "entries", is what old saves are migrated to (see
 * {@code compat.PocketAttachmentMigration}).
 */
public final class RuinDiscovery {
    public static final DeferredRegister<AttachmentType<?>> REGISTER =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "singulo");

    /** Ids of the discovered ruins. */
    public static final Supplier<AttachmentType<List<String>>> DISCOVERED = REGISTER
            .register("discovered_ruins", () -> AttachmentType.builder(() -> List.<String>of())
                    .serialize(Codec.STRING.listOf().fieldOf("entries"))
                    .copyOnDeath()
                    .build());

    private RuinDiscovery() {
    }
}
