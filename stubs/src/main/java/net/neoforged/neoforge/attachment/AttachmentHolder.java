// Stand-in for NeoForge's AttachmentHolder; the real class ships with NeoForge.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Base of everything that carries attachments (entities, block entities, levels). A value is
 * created from the type's default the first time it is read.
 */
public abstract class AttachmentHolder {
    /** The key under which a holder's saved data keeps its attachments. */
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private @Nullable Map<AttachmentType<?>, Object> attachments;

    private Map<AttachmentType<?>, Object> attachments() {
        if (attachments == null) {
            attachments = new IdentityHashMap<>(4);
        }
        return attachments;
    }

    public final boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments().get(type);
        if (value == null) {
            value = type.createDefault();
            attachments().put(type, value);
            onAttachmentChanged();
        }
        return value;
    }

    public final <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Sets the value; returns the one it replaced, or null. */
    @SuppressWarnings("unchecked")
    public final <T> @Nullable T setData(AttachmentType<T> type, T value) {
        T previous = (T) attachments().put(type, java.util.Objects.requireNonNull(value));
        onAttachmentChanged();
        return previous;
    }

    public final <T> @Nullable T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    /** Called when an attachment was added, replaced or removed (a block entity marks itself changed). */
    protected void onAttachmentChanged() {
    }

    /** Writes each saved attachment into the output under its registry id. */
    @SuppressWarnings("unchecked")
    public final void serializeAttachments(ValueOutput output) {
        if (attachments == null) {
            return;
        }
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) entry.getKey();
            Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (type.codec() != null && id != null) {
                output.child(id.toString()).store(type.codec(), entry.getValue());
            }
        }
    }

    /** Reads every registered, saved attachment present in the input (as written by {@link #serializeAttachments}). */
    @SuppressWarnings("unchecked")
    public final void deserializeAttachments(ValueInput input) {
        for (var entry : NeoForgeRegistries.ATTACHMENT_TYPES.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) entry.getValue();
            if (type.codec() == null) {
                continue;
            }
            input.child(entry.getKey().identifier().toString())
                    .flatMap(child -> child.read(type.codec()))
                    .ifPresent(value -> attachments().put(type, value));
        }
    }
}
