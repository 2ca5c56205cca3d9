// Stand-in for Mekanism's QIO frequency (a dashboard's store of item types and counts); the real one ships with Mekanism.
package mekanism.standin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ObjLongConsumer;

import mekanism.api.Action;
import mekanism.api.inventory.qio.IQIOFrequency;
import mekanism.api.security.SecurityMode;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Item types (item and components) with their counts, without a limit; each change is reported to its holder. */
public final class QioFrequency implements IQIOFrequency {
    /** One item type and how many of it are stored. */
    public record Stored(ItemStack type, long count) {
        static final Codec<Stored> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ItemStack.CODEC.fieldOf("item").forGetter(Stored::type),
                Codec.LONG.fieldOf("count").forGetter(Stored::count)).apply(instance, Stored::new));
    }

    private final List<Stored> stored = new ArrayList<>();
    private final Runnable changed;
    private String name;
    UUID owner = new UUID(0, 0);
    private SecurityMode security = SecurityMode.PUBLIC;

    QioFrequency(String name, Runnable changed) {
        this.name = name;
        this.changed = changed;
    }

    @Override
    public SecurityMode getSecurity() {
        return security;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void forAllStored(ObjLongConsumer<ItemStack> consumer) {
        for (Stored type : List.copyOf(stored)) consumer.accept(type.type(), type.count());
    }

    @Override
    public long massInsert(ItemStack stack, long amount, Action action) {
        if (stack.isEmpty() || amount <= 0) return 0;
        if (action == Action.EXECUTE) {
            int index = indexOf(stack);
            if (index < 0) stored.add(new Stored(stack.copyWithCount(1), amount));
            else stored.set(index, new Stored(stored.get(index).type(), stored.get(index).count() + amount));
            changed.run();
        }
        // Every requested amount is accepted and reported back. No drive capacity or type count is
        // checked here, unlike a Mekanism frequency, whose drives bound what it can hold.
        return amount;
    }

    @Override
    public long massExtract(ItemStack stack, long amount, Action action) {
        int index = indexOf(stack);
        if (index < 0 || amount <= 0) return 0;
        Stored type = stored.get(index);
        long taken = Math.min(amount, type.count());
        if (action == Action.EXECUTE) {
            if (taken == type.count()) stored.remove(index);
            else stored.set(index, new Stored(type.type(), type.count() - taken));
            changed.run();
        }
        return taken;
    }

    private int indexOf(ItemStack stack) {
        for (int i = 0; i < stored.size(); i++) {
            if (ItemStack.isSameItemSameComponents(stored.get(i).type(), stack)) return i;
        }
        return -1;
    }

    void load(ValueInput input) {
        name = input.getStringOr("name", name);
        owner = input.getString("owner").map(UUID::fromString).orElse(owner);
        security = SecurityMode.valueOf(input.getStringOr("security", security.name()));
        stored.clear();
        input.listOrEmpty("items", Stored.CODEC).stream().forEach(stored::add);
    }

    void save(ValueOutput output) {
        output.putString("name", name);
        output.putString("owner", owner.toString());
        output.putString("security", security.name());
        ValueOutput.TypedOutputList<Stored> items = output.list("items", Stored.CODEC);
        stored.forEach(items::add);
    }
}
