/*
 * Rewrites saved NeoForge attachment data before AttachmentHolder deserializes it. The incoming
 * ValueInput is read back as one CompoundTag and handed to PocketAttachmentMigration.migrate. If
 * the same instance comes back, the input is used unchanged. Otherwise a TagValueInput over the
 * migrated tag replaces it, with the original registry lookup.
 */
package io.github.zensavan.singulo.mixin;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.compat.PocketAttachmentMigration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.attachment.AttachmentHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = AttachmentHolder.class, remap = false)
public abstract class PocketAttachmentMigrationMixin {
    @ModifyVariable(
            method = "deserializeAttachments",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ValueInput singulo$migratePocket(ValueInput input) {
        // An input that cannot be read as a map throws rather than skipping migration.
        CompoundTag tag = input.read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC))
                .orElseThrow(() -> new IllegalStateException("Cannot inspect attachments for pocket migration"));
        CompoundTag migrated = PocketAttachmentMigration.migrate(tag);
        // Identity, not equality, is the signal that nothing changed.
        if (migrated == tag) return input;
        return TagValueInput.create(new MigrationProblems("attachments"), input.lookup(), migrated);
    }

    /**
     * Problem reporter for the rebuilt input. Child paths are built by appending each element's
     * text to "attachments". Any reported problem throws with that path, so decode errors in
     * migrated data surface as exceptions instead of being collected.
     */
    private record MigrationProblems(String path) implements ProblemReporter {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return new MigrationProblems(path + child.get());
        }

        @Override
        public void report(Problem problem) {
            throw new IllegalStateException("Pocket migration decode failed at " + path + ": " + problem.description());
        }
    }
}
