/*
 * Builds and handles client-to-server actions for the work console screen. Each static builder
 * produces a CompoundTag whose "type" string selects a branch in handle, and plan, start and
 * register build on one another, each adding keys to the earlier tag and then overwriting "type".
 * The payload pairs that tag with the menu's container id. On the server, handle runs on the main
 * thread, checks that the player still has the matching console menu open and may operate the
 * console block, performs the action, and for most actions sends a view back to the client.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.JsonComponents;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 作業コンソールの操作を送る client→server パケット。 */
public record WorkConsoleActionPayload(int containerId, CompoundTag action) implements CustomPacketPayload {

    /**
     * Packet type under the mod's work_console_action id; type() returns it so the network layer
     * can match this payload to its registered codec and handler.
     */
    public static final CustomPacketPayload.Type<WorkConsoleActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Singulo.id("work_console_action"));

    /**
     * Wire format is the container id as a var-int followed by the action tag, and decoding feeds
     * both to the canonical constructor in that order.
     */
    public static final StreamCodec<ByteBuf, WorkConsoleActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, WorkConsoleActionPayload::containerId,
                    ByteBufCodecs.COMPOUND_TAG, WorkConsoleActionPayload::action,
                    WorkConsoleActionPayload::new);

    /**
     * Values of the action tag's "type" key that handle switches on; any other value falls to the
     * default branch and does nothing.
     */
    public static final String PLAN = "plan", START = "start", CANCEL = "cancel", UNLINK = "unlink",
            GRID = "grid", PROCESS = "process",
            REGISTER = "register", UNREGISTER = "unregister";

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Plan request with fresh set to false.
     */
    public static CompoundTag plan(ItemStack item, long count, HolderLookup.Provider provider) {
        return plan(item, count, false, provider);
    }

    public static CompoundTag plan(ItemStack item, long count, boolean fresh, HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", PLAN);
        // Only a single item of the stack is saved, so the amount travels solely in "count", which
        // the server clamps into 1..MAX_COUNT (a count of 0 is planned as 1).
        tag.put("item", NbtCompat.save(item.copyWithCount(1), provider));
        tag.putLong("count", count);
        tag.putBoolean("fresh", fresh);
        return tag;
    }

    /**
     * Start request with fresh set to false.
     */
    public static CompoundTag start(ItemStack item, long count, List<UUID> androids, boolean autoRun, BlockPos destination, HolderLookup.Provider provider) {
        return start(item, count, androids, autoRun, destination, false, provider);
    }

    public static CompoundTag start(ItemStack item, long count, List<UUID> androids, boolean autoRun, BlockPos destination, boolean fresh, HolderLookup.Provider provider) {
        // Reuses the plan tag for item, count and fresh, then replaces its type with START.
        CompoundTag tag = plan(item, count, fresh, provider);
        tag.putString("type", START);
        tag.putBoolean("auto", autoRun);
        // The destination is packed with BlockPos.asLong and unpacked on the server with
        // BlockPos.of.
        tag.putLong("destination", destination.asLong());
        ListTag list = new ListTag();
        for (UUID android : androids) list.add(NbtCompat.createUUID(android));
        tag.put("androids", list);
        return tag;
    }

    /** 常駐タスクを登録する。 */
    public static CompoundTag register(ItemStack item, long count, int trigger, List<UUID> androids, BlockPos destination, HolderLookup.Provider provider) {
        // Built from a non-auto start tag, so it carries item, count, fresh, destination and
        // androids; the type is then replaced and the trigger added for console.register.
        CompoundTag tag = start(item, count, androids, false, destination, provider);
        tag.putString("type", REGISTER);
        tag.putInt("trigger", trigger);
        return tag;
    }

    public static CompoundTag unregister(int taskId) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", UNREGISTER);
        // Only the task id is sent; the handler falls back to 0 when it is missing.
        tag.putInt("id", taskId);
        return tag;
    }

    public static CompoundTag cancel(int taskId) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", CANCEL);
        // Like unregister, carries just the task id that the handler passes to console.cancel.
        tag.putInt("id", taskId);
        return tag;
    }

    /** グリッドのテンプレートを送る。空スロットは空のtagで送る。 */
    public static CompoundTag grid(List<ItemStack> grid, HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", GRID);
        ListTag list = new ListTag();
        for (ItemStack stack : grid) {
            // An empty compound stands in for each empty slot so the list keeps the grid's length
            // and order; the handler turns these back into ItemStack.EMPTY.
            list.add(stack.isEmpty() ? new CompoundTag() : NbtCompat.save(stack.copyWithCount(1), provider));
        }
        tag.put("grid", list);
        return tag;
    }

    /** プロセスの入力と出力を送る。空のスタックは省く。 */
    public static CompoundTag process(List<ItemStack> inputs, List<ItemStack> outputs, HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", PROCESS);
        // Inputs and outputs go through items, so empty stacks are dropped and the remaining ones
        // keep their full counts.
        tag.put("inputs", items(inputs, provider));
        tag.put("outputs", items(outputs, provider));
        return tag;
    }

    /**
     * Unlike grid, skips empty stacks instead of writing placeholders, so list positions need not
     * match the source list.
     */
    private static ListTag items(List<ItemStack> stacks, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) list.add(NbtCompat.save(stack, provider));
        }
        return list;
    }

    private static List<ItemStack> items(ListTag list, HolderLookup.Provider provider) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Tag tag : list) {
            // Every element is cast to CompoundTag, and anything that parses to an empty stack is
            // dropped.
            ItemStack stack = NbtCompat.parseOptional(provider, (CompoundTag) tag);
            if (!stack.isEmpty()) stacks.add(stack);
        }
        return stacks;
    }

    public static CompoundTag unlink(BlockPos machine) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", UNLINK);
        // Packed with BlockPos.asLong; the handler unpacks it with BlockPos.of.
        tag.putLong("pos", machine.asLong());
        return tag;
    }

    public static void handle(WorkConsoleActionPayload payload, IPayloadContext context) {
        // All work is deferred to the main thread through enqueueWork before touching the player,
        // menu or level.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The container id check drops actions aimed at a menu the player has since closed or
            // replaced.
            if (!(player.containerMenu instanceof WorkConsoleMenu menu)
                    || menu.containerId != payload.containerId()
                    || !menu.stillValid(player)) return;
            if (!(player.level().getBlockEntity(menu.pos()) instanceof WorkConsoleBlockEntity console)) return;
            // Every action below requires the player to pass the console's mayOperate check.
            if (!console.mayOperate(player)) return;

            CompoundTag action = payload.action();
            // Items and components are decoded and encoded with the server level's registries.
            RegistryAccess provider = player.level().registryAccess();
            // クライアントへ返すビュー。nullのままでも送る。
            CompoundTag view = null;
            // A tag without a "type" key reads as the empty string, matches no case and exits
            // through default.
            switch (action.getStringOr("type", "")) {
                case PLAN -> {
                    ItemStack item = NbtCompat.parseOptional(provider, action.getCompoundOrEmpty("item"));
                    // An item that fails to parse leaves view null.
                    if (!item.isEmpty()) {
                        view = WorkConsoleView.plan(console, console.preview(player, item,
                                Math.max(1, Math.min(WorkConsoleBlockEntity.MAX_COUNT, action.getLongOr("count", 0L))),
                                action.getBooleanOr("fresh", false)), provider);
                    }
                }
                case START -> {
                    ItemStack item = NbtCompat.parseOptional(provider, action.getCompoundOrEmpty("item"));
                    // Same clamp as plan, so a missing count (read as 0) becomes 1 and larger
                    // values are capped at MAX_COUNT.
                    long count = Math.max(1, Math.min(WorkConsoleBlockEntity.MAX_COUNT, action.getLongOr("count", 0L)));
                    List<UUID> androids = new ArrayList<>();
                    for (Tag id : action.getListOrEmpty("androids")) androids.add(NbtCompat.loadUUID(id));
                    // Without a destination key the console receives null.
                    BlockPos destination = action.contains("destination")
                            ? BlockPos.of(action.getLongOr("destination", 0L)) : null;
                    // console.start returns null on success or a message on failure; an
                    // unparseable item is reported with a literal "?" without calling the console.
                    Component error = item.isEmpty() ? Component.literal("?")
                            : console.start(player, item, count, androids, action.getBooleanOr("auto", false), destination, action.getBooleanOr("fresh", false));
                    view = new CompoundTag();
                    // The reply carries "started" and, on failure, the error as component JSON.
                    view.putBoolean("started", error == null);
                    if (error != null) view.putString("error", JsonComponents.toJson(error, provider));
                }
                case REGISTER -> {
                    ItemStack item = NbtCompat.parseOptional(provider, action.getCompoundOrEmpty("item"));
                    long count = Math.max(1, Math.min(WorkConsoleBlockEntity.MAX_COUNT, action.getLongOr("count", 0L)));
                    List<UUID> androids = new ArrayList<>();
                    for (Tag id : action.getListOrEmpty("androids")) androids.add(NbtCompat.loadUUID(id));
                    BlockPos destination = action.contains("destination")
                            ? BlockPos.of(action.getLongOr("destination", 0L)) : null;
                    // Same result shape as start, but the console registers a standing task with
                    // the given trigger instead of starting a run.
                    Component error = item.isEmpty() ? Component.literal("?")
                            : console.register(player, item, count, action.getIntOr("trigger", 0), destination, androids);
                    view = new CompoundTag();
                    view.putBoolean("started", error == null);
                    if (error != null) view.putString("error", JsonComponents.toJson(error, provider));
                }
                case UNREGISTER -> {
                    if (console.mayOperate(player)) console.unregister(action.getIntOr("id", 0));
                }
                // Cancel and unlink build no view, so the sendView call below runs with view still
                // null.
                case CANCEL -> console.cancel(action.getIntOr("id", 0), null);
                case UNLINK -> console.unlink(BlockPos.of(action.getLongOr("pos", 0L)));
                case GRID -> {
                    // グリッドの変更ではビューを送らない。
                    List<ItemStack> grid = new ArrayList<>();
                    for (Tag tag : action.getListOrEmpty("grid")) {
                        // Empty compounds are the placeholders written by grid, kept as EMPTY so
                        // slot indexes line up.
                        grid.add(((CompoundTag) tag).isEmpty() ? ItemStack.EMPTY
                                : NbtCompat.parseOptional(provider, (CompoundTag) tag));
                    }
                    menu.setGrid(player, grid);
                    // Returns before sendView, so grid changes produce no reply.
                    return;
                }
                case PROCESS -> {
                    // Empty stacks are dropped from the client's inputs.
                    List<ItemStack> inputs = items(action.getListOrEmpty("inputs"), provider);
                    // 機械レシピが指定されていれば、キーからサーバー側のレシピを引き直す。
                    if (action.contains("machine_recipe")) {
                        // tryParse gives null for a malformed id, in which case nothing changes.
                        Identifier rid = Identifier.tryParse(action.getStringOr("machine_recipe", ""));
                        if (rid != null) {
                            player.level().recipeAccess().byKey(ResourceKey.create(Registries.RECIPE, rid))
                                    .ifPresent(holder -> {
                                        if (holder.value() instanceof MachineRecipe machine) {
                                            // The recipe looked up on the server goes through
                                            // RecipeTweaks.adjust; a null result leaves the
                                            // process unchanged, and a non-null one is installed
                                            // and followed by broadcastChanges so the menu syncs
                                            // to the client.
                                            MachineRecipe adjusted = RecipeTweaks.adjust(rid, machine);
                                            if (adjusted != null) {
                                                console.setMachineProcess(adjusted, inputs);
                                                menu.broadcastChanges();
                                            }
                                        }
                                    });
                        }
                    } else {
                        // Without a machine recipe, the client's own inputs and outputs are
                        // stored, each with empty stacks removed.
                        menu.setProcess(player, inputs, items(action.getListOrEmpty("outputs"), provider));
                    }
                    // ビューは送らない。
                    return;
                }
                default -> {
                    return;
                }
            }
            // Reached by plan, start, register, unregister, cancel and unlink; view is null for
            // the last three and for a plan whose item was empty.
            console.sendView(player, menu.containerId, view);
        });
    }
}
