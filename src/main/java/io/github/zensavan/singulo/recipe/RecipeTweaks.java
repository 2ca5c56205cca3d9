/*
 * Rewrites machine recipes to match the server config. adjust first applies per-id overrides of
 * counts, fluid amounts and time in compute, then applies the stage time and energy multipliers in
 * scaleStage, and caches the outcome per input recipe object. The cache, the fingerprint, its
 * check time and the revision counter are only reached through the synchronized public methods, so
 * they share the class lock. refreshStamp fingerprints a set of config values that includes every
 * ServerConfig value compute and scaleStage read directly. When that fingerprint changes, it
 * empties the cache and increments revision, so callers polling revision() can tell that recipes
 * adjusted earlier are stale.
 */
package io.github.zensavan.singulo.recipe;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.data.Difficulty;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.CreativeCatalystItem;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.item.UsesItem;
import io.github.zensavan.singulo.machine.MachineType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/** サーバー設定から機械レシピを書き換えるレシピ単位の差し替え層。
 *
 * <p>設定が既定値のままの項目は触らず、動かした項目だけ値を差し替える。
 * null は「除外」。計算結果は復元元レシピ単位でキャッシュし、設定変更を
 * 検知して自動失効させる。
 */
public final class RecipeTweaks {

    /**
     * Static utility class whose state lives entirely in static fields.
     */
    private RecipeTweaks() {
    }

    /** 復元元レシピ → 変換後（または除外）。キーは identity。 */
    private static final Map<MachineRecipe, MachineRecipe> CACHE = new IdentityHashMap<>();

    /** キャッシュ上の「除外」印（null は未計算と区別できないため）。 */
    private static final MachineRecipe DISABLED = new MachineRecipe("", 0, 1, 0,
            List.of(), List.of(), Optional.empty(), Optional.empty(), ItemStack.EMPTY, List.of(), 0, 0,
            ItemStack.EMPTY);

    /**
     * Index i holds the multiplier for stage i + 1, so stages 1 to 5 map to indices 0 to 4.
     * refreshStamp and scaleStage read ENERGY with the same index, so both lists must keep the
     * same length.
     */
    private static final List<ModConfigSpec.DoubleValue> TIME = List.of(ServerConfig.STAGE1_TIME_MULTIPLIER,
            ServerConfig.STAGE2_TIME_MULTIPLIER, ServerConfig.STAGE3_TIME_MULTIPLIER,
            ServerConfig.STAGE4_TIME_MULTIPLIER, ServerConfig.STAGE5_TIME_MULTIPLIER);
    private static final List<ModConfigSpec.DoubleValue> ENERGY = List.of(ServerConfig.STAGE1_ENERGY_MULTIPLIER,
            ServerConfig.STAGE2_ENERGY_MULTIPLIER, ServerConfig.STAGE3_ENERGY_MULTIPLIER,
            ServerConfig.STAGE4_ENERGY_MULTIPLIER, ServerConfig.STAGE5_ENERGY_MULTIPLIER);

    /** 関係する設定値の現在値のフィンガープリント。前回観測から変わったら
     *  キャッシュを全棄却し、版（{@link #revision()}）を進める。 */
    private static String stamp = "";
    /** 設定値を最後に確認した時刻（確認は 1 秒に 1 回まで間引く）。 */
    private static long stampCheckedAt;

    /** 設定変更のたびに進む版。 */
    private static long revision;

    /** {@code id} のレシピを現在の設定へ適合させる。
     *
     * <p>設定が未ロードなら入力をそのまま返す。
     *
     * @return 適合後のレシピ（不変なら入力と同一参照）、レシピ自体を除外する
     *     なら {@code null}。 */
    public static synchronized @Nullable MachineRecipe adjust(Identifier id, MachineRecipe recipe) {
        // Without a loaded config the input passes through untouched. Nothing is cached and the
        // stamp is not refreshed.
        if (!ServerConfig.SPEC.isLoaded()) {
            return recipe;
        }
        // Refreshing before the lookup means an observed config change empties the cache first, so
        // an entry computed under the old values is not returned.
        refreshStamp();
        // The lookup uses object identity, so two equal but distinct recipe objects are computed
        // and cached separately.
        MachineRecipe scaled = CACHE.get(recipe);
        if (scaled == null) {
            MachineRecipe adjusted = compute(id, recipe);
            // Per-id overrides run first and stage multipliers second. An excluded recipe is
            // stored as DISABLED because a null from get already means not yet computed. The
            // result is the input reference only when both steps leave it unchanged.
            scaled = adjusted == null ? DISABLED : scaleStage(adjusted);
            // Past 4096 entries the whole cache is dropped rather than evicted entry by entry, and
            // later calls recompute as needed.
            if (CACHE.size() > 4096) {
                CACHE.clear();
            }
            CACHE.put(recipe, scaled);
        }
        return scaled == DISABLED ? null : scaled;
    }

    /** キャッシュを捨てて版を進める。 */
    public static synchronized void invalidate() {
        // Emptying stamp makes the next refreshStamp skip its one-second throttle and rebuild the
        // fingerprint. Because the rebuilt fingerprint never equals the empty string, that call
        // clears the cache again and increments revision a second time.
        CACHE.clear();
        stamp = "";
        revision++;
    }

    /** 紐づく設定の現在の版（変化検知つき）。 */
    public static synchronized long revision() {
        // While the config is loaded, polling revision also polls the config. Once the config
        // becomes unloaded after being fingerprinted, invalidate runs once; because it empties
        // stamp, later unloaded calls leave revision alone.
        if (ServerConfig.SPEC.isLoaded()) {
            refreshStamp();
        } else if (!stamp.isEmpty()) {
            invalidate();
        }
        return revision;
    }

    /** 一括処理。除外されたレシピは落とす。 */
    public static List<RecipeHolder<MachineRecipe>> adjustAll(Iterable<RecipeHolder<MachineRecipe>> recipes) {
        List<RecipeHolder<MachineRecipe>> out = new ArrayList<>();
        for (RecipeHolder<MachineRecipe> holder : recipes) {
            // Each adjust call takes the class lock on its own; the loop as a whole does not hold
            // it.
            MachineRecipe adjusted = adjust(holder.id().identifier(), holder.value());
            if (adjusted != null) {
                // An unchanged recipe keeps its original holder object, and a changed one gets a
                // new holder under the same id.
                out.add(adjusted == holder.value() ? holder : new RecipeHolder<>(holder.id(), adjusted));
            }
        }
        return out;
    }

    private static void refreshStamp() {
        long now = System.nanoTime();
        // Checks are throttled to one per second. For example, a call 0.4 s after the last check
        // returns at once, and a config change made in between is seen only on a later call. An
        // empty stamp always forces a rebuild.
        if (now - stampCheckedAt < 1_000_000_000L && !stamp.isEmpty()) {
            return;
        }
        stampCheckedAt = now;
        StringBuilder s = new StringBuilder();
        // All values are joined with '|' into one string, so a difference in any single value,
        // including the preset, counts as a change.
        s.append(ServerConfig.PRESET.get()).append('|');
        s.append(ServerConfig.STARS_PER_EXOTIC_BATCH.get()).append('|');
        s.append(ServerConfig.EXOTIC_BATCH_SIZE.get()).append('|');
        s.append(ServerConfig.STARS_PER_SINGULARITY_CORE.get()).append('|');
        s.append(ServerConfig.ALLOW_ARTIFICIAL_STAR_CORE.get()).append('|');
        s.append(ServerConfig.ARTIFICIAL_STAR_CORE_JET_CONDENSATE.get()).append('|');
        s.append(ServerConfig.SPENT_RECYCLE_RATIO.get()).append('|');
        s.append(ServerConfig.TIME_CRYSTAL_GROWTH_TICKS.get()).append('|');
        s.append(ServerConfig.SHELL_ROCK_LV3.get()).append('|');
        s.append(ServerConfig.SHELL_METAL_CORES.get()).append('|');
        s.append(ServerConfig.SHELL_NITROGEN_MB.get()).append('|');
        s.append(ServerConfig.REACTOR_PLATES_PER_SHELL.get()).append('|');
        s.append(ServerConfig.SCULK_PER_SHARD.get()).append('|');
        s.append(ServerConfig.LIFETIME_MULTIPLIER.get()).append('|');
        s.append(ServerConfig.MUON_LIFETIME_MINUTES.get()).append('|');
        s.append(ServerConfig.BOSE_LIFETIME_MINUTES.get()).append('|');
        s.append(ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES.get()).append('|');
        s.append(ServerConfig.SINGULARITY_LIFETIME_MINUTES.get()).append('|');
        s.append(ServerConfig.MACHINE_ENERGY_MULTIPLIER.get()).append('|');
        s.append(ServerConfig.MACHINE_BUFFER_MULTIPLIER.get()).append('|');
        s.append(ServerConfig.OVERCLOCK_SPEED_MULTIPLIER.get()).append('|');
        s.append(ServerConfig.OVERCLOCK_POWER_MULTIPLIER.get()).append('|');
        // Tank capacity is part of the fingerprint because fitTank caps nitrogen amounts with it.
        s.append(MachineType.tankCapacity());
        // Appends each stage's time and energy multiplier as a pair, stage 1 first.
        for (int i = 0; i < TIME.size(); i++) {
            s.append('|').append(TIME.get(i).get()).append('|').append(ENERGY.get(i).get());
        }
        // A changed fingerprint discards every cached result and advances revision. Recipes are
        // then recomputed lazily on their next adjust.
        if (!s.toString().equals(stamp)) {
            stamp = s.toString();
            CACHE.clear();
            revision++;
        }
    }

    /** 共通則：ステージ倍率で時間とエネルギーを再計算する。変えなければ同一参照。 */
    private static MachineRecipe scaleStage(MachineRecipe recipe) {
        // Stages 1 to 5 map to indices 0 to 4. Any other stage value, such as 0, leaves the recipe
        // unchanged.
        int index = recipe.stage() - 1;
        if (index < 0 || index >= TIME.size()) {
            return recipe;
        }
        int time = PackBalance.scaled(recipe.time(), TIME.get(index).get());
        // Energy is multiplied in decimal and rounded up, so binary float error cannot push it
        // past an integer. For example, 1.1 × 100 gives 110 here, but as plain doubles gives
        // 110.00000000000001, which would round up to 111. Similarly, 1.5 × 3 = 4.5 becomes 5. The
        // double-to-int cast caps anything above Integer.MAX_VALUE at that value.
        int energy = (int) BigDecimal.valueOf(ENERGY.get(index).get())
                .multiply(BigDecimal.valueOf(recipe.energy()))
                .setScale(0, RoundingMode.CEILING).doubleValue();
        if (time == recipe.time() && energy == recipe.energy()) {
            return recipe;
        }
        return new MachineRecipe(recipe.station(), recipe.stage(), time, energy,
                recipe.ingredients(), recipe.fluidIngredients(), recipe.mass(), recipe.restore(),
                recipe.result(), recipe.fluidResults(), recipe.minSize(), recipe.priority(),
                recipe.byproduct(), recipe.shape());
    }

    /** 既定値のままの項目なら {@code current}、動かしてあれば設定値を返す。 */
    private static int configured(ModConfigSpec.IntValue knob, int current) {
        // A knob at its default counts as not set. With a default of 4, a setting of 4 keeps the
        // recipe's own value while 6 replaces it with 6, so a recipe whose value differs from the
        // default is only overridden once the knob is moved.
        return knob.get().intValue() == knob.getDefault().intValue() ? current : knob.get();
    }

    private static Item item(String name) {
        // Looks up the registered item under the identifier that Singulo.id builds from the name.
        return BuiltInRegistries.ITEM.getValue(Singulo.id(name));
    }

    /** その item がこの入力スロットを満たすか。 */
    private static Predicate<Ingredient> accepts(Item item) {
        return ingredient -> ingredient.test(new ItemStack(item));
    }

    /** ネザースターを受ける入力か。 */
    private static boolean isStar(Ingredient ingredient) {
        // A slot counts as a star slot if it accepts a nether star, even when it also accepts
        // other items.
        return ingredient.test(new ItemStack(Items.NETHER_STAR));
    }

    /** 個別則：復元元の id を見て入力・出力の数値を差し替える。
     *
     * <p>入出力の種類は変えず、数だけ差し替える。 */
    private static @Nullable MachineRecipe compute(Identifier id, MachineRecipe recipe) {
        // Recipes outside the singulo namespace keep their values here, but adjust still applies
        // stage scaling to them.
        if (!"singulo".equals(id.getNamespace())) {
            return recipe;
        }
        String path = id.getPath();
        // These mutable copies are edited in place and compared with the originals at the end to
        // decide whether a new recipe is needed.
        List<MachineRecipe.ItemInput> items = new ArrayList<>(recipe.ingredients());
        List<MachineRecipe.FluidInput> fluids = new ArrayList<>(recipe.fluidIngredients());
        ItemStack result = recipe.result();
        int time = recipe.time();

        switch (path) {
            case "casimir_cavity/exotic_matter" -> {
                // The star count is the configured value, or the recipe's current count while the
                // knob is at its default, passed through Difficulty.stars. If the result is 0 or
                // less, setCount removes the star slot.
                int stars = Difficulty.stars(configured(ServerConfig.STARS_PER_EXOTIC_BATCH,
                        countOf(items, RecipeTweaks::isStar)));
                setCount(items, RecipeTweaks::isStar, stars);
                // The output count is at least 1, even if the knob is set lower.
                result = result.copyWithCount(Math.max(1,
                        configured(ServerConfig.EXOTIC_BATCH_SIZE, result.getCount())));
            }
            case "singularity_encapsulator/singularity_core" -> {
                int stars = Difficulty.stars(configured(ServerConfig.STARS_PER_SINGULARITY_CORE,
                        countOf(items, RecipeTweaks::isStar)));
                setCount(items, RecipeTweaks::isStar, stars);
            }
            case "singularity_encapsulator/artificial_star_core" -> {
                // The jet condensate count is kept at 1 or more, so setCount never removes this
                // slot.
                Predicate<Ingredient> jet = accepts(item("jet_condensate"));
                setCount(items, jet, Math.max(1,
                        configured(ServerConfig.ARTIFICIAL_STAR_CORE_JET_CONDENSATE,
                                countOf(items, jet))));
            }
            // Growth time is kept at 1 tick or more.
            case "time_crystal_incubator/time_crystal_catalyst" ->
                    time = Math.max(1, configured(ServerConfig.TIME_CRYSTAL_GROWTH_TICKS, time));
            case "degenerate_compactor/degenerate_matter_shell" -> {
                Predicate<Ingredient> rock = accepts(item("compressed_block_3"));
                Predicate<Ingredient> metal = accepts(item("compressed_metal_block_2"));
                // Rock and metal counts pass through Difficulty.compression, and a result of 0 or
                // less removes that slot. The nitrogen amount goes through the same function and
                // is then capped at tank capacity.
                setCount(items, rock, Difficulty.compression(
                        configured(ServerConfig.SHELL_ROCK_LV3, countOf(items, rock))));
                setCount(items, metal, Difficulty.compression(
                        configured(ServerConfig.SHELL_METAL_CORES, countOf(items, metal))));
                setNitrogen(fluids, amount -> fitTank(Difficulty.compression(
                        configured(ServerConfig.SHELL_NITROGEN_MB, amount))));
            }
            case "degenerate_compactor/degenerate_matter_shell_from_strange_matter" -> {
                Predicate<Ingredient> metal = accepts(item("compressed_metal_block_2"));
                setCount(items, metal, Difficulty.compression(
                        configured(ServerConfig.SHELL_METAL_CORES, countOf(items, metal))));
                // The halving rounds half up, so 1000 gives 500 and 3 gives 2. At the default this
                // recipe keeps its own amount, and either way the amount is compressed and capped
                // at tank capacity.
                setNitrogen(fluids, amount -> {
                    // 設定を動かした時、このレシピの液体窒素は設定値の半量
                    int base = ServerConfig.SHELL_NITROGEN_MB.get()
                            .equals(ServerConfig.SHELL_NITROGEN_MB.getDefault())
                            ? amount
                            : (int) Math.round(ServerConfig.SHELL_NITROGEN_MB.get() / 2.0);
                    return fitTank(Difficulty.compression(base));
                });
            }
            // Plates per shell are kept at 1 or more.
            case "degenerate_compactor/reactor_shell" -> result = result.copyWithCount(Math.max(1,
                    configured(ServerConfig.REACTOR_PLATES_PER_SHELL, result.getCount())));
            case "echo_resonator/echo_shard" -> {
                Predicate<Ingredient> sculk = accepts(Items.SCULK);
                setCount(items, sculk, Math.max(1,
                        configured(ServerConfig.SCULK_PER_SHARD, countOf(items, sculk))));
            }
            default -> {
                // 消尽品の回収レシピ：回収率が既定から動いた時だけ消尽品の量を引き直す
                if (path.startsWith("catalytic_reactor/") && path.endsWith("_recycled")) {
                    double ratio = ServerConfig.SPENT_RECYCLE_RATIO.get();
                    double base = ServerConfig.SPENT_RECYCLE_RATIO.getDefault();
                    // The doubles are compared exactly, so any non-default ratio, however close,
                    // triggers rescaling.
                    if (ratio != base) {
                        if (ratio <= 0.0) {
                            return null; // 回収無効＝このレシピを出さない
                        }
                        // spent_ 系の入力量を既定の回収率との比で割り戻す
                        for (int i = 0; i < items.size(); i++) {
                            MachineRecipe.ItemInput input = items.get(i);
                            // Catalyst slots (uses not 0) and empty ingredients are skipped, so
                            // only consumed inputs are rescaled.
                            if (input.uses() != 0 || input.ingredient().isEmpty()) {
                                continue;
                            }
                            // Only the first item the ingredient lists decides whether the slot is
                            // a spent_ input.
                            String sample = BuiltInRegistries.ITEM.getKey(
                                    input.ingredient().items().findFirst().orElseThrow().value()).getPath();
                            if (sample.startsWith("spent_")) {
                                // The count is scaled by the default ratio over the new ratio,
                                // rounded, and never below 1. With count 8 and default 0.5, ratio
                                // 1.0 gives 4 and ratio 0.25 gives 16.
                                int scaled = Math.clamp(Math.round(input.count() * base / ratio),
                                        1, Integer.MAX_VALUE);
                                items.set(i, new MachineRecipe.ItemInput(input.ingredient(), scaled, 0));
                            }
                        }
                    }
                }
            }
        }

        // 触媒の最大使用回数が設定で変わっていたら、レシピ内の使用回数を比例させる
        for (int i = 0; i < items.size(); i++) {
            MachineRecipe.ItemInput input = items.get(i);
            if (input.uses() <= 0) {
                continue;
            }
            // Each item the ingredient accepts is checked in order. The first catalyst that is not
            // creative decides the scaling and ends the search, whether or not it changes
            // anything.
            for (ItemStack selection : input.ingredient().items().map(ItemStack::new).toList()) {
                if (selection.getItem()
                        instanceof UsesItem tool && tool.isCatalyst() && !(selection.getItem() instanceof CreativeCatalystItem)) {
                    int baseMax = UsesHelper.baseMax(new ItemStack(tool));
                    int defaultMax = tool.defaultMax();
                    if (defaultMax > 0 && baseMax != defaultMax) {
                        // Uses scale by baseMax over defaultMax in double arithmetic, then are
                        // rounded and clamped to 1..baseMax. For example, 10 uses with default 100
                        // and base 50 give 5, and with base 1000 they give 100. The defaultMax > 0
                        // check keeps the division defined.
                        int scaled = (int) Math.max(1L,
                                Math.min((long) baseMax, Math.round((double) input.uses() * baseMax / defaultMax)));
                        items.set(i, new MachineRecipe.ItemInput(input.ingredient(), input.count(), scaled, input.tier()));
                    }
                    break;
                }
            }
        }

        // 人工星核を許可しない時は、星核も受けるネザースター枠をネザースター専用に戻す
        if (!ServerConfig.ALLOW_ARTIFICIAL_STAR_CORE.get()) {
            Item core = item("artificial_star_core");
            for (int i = 0; i < items.size(); i++) {
                MachineRecipe.ItemInput input = items.get(i);
                // Matches slots that accept both a nether star and the core. Count, uses and tier
                // are kept; only the ingredient narrows to nether star.
                if (isStar(input.ingredient()) && input.ingredient().test(new ItemStack(core))) {
                    items.set(i, new MachineRecipe.ItemInput(Ingredient.of(Items.NETHER_STAR),
                            input.count(), input.uses(), input.tier()));
                }
            }
        }

        // ItemStack.matches compares item, count and components, so a changed output count counts
        // as a change. Energy is not compared because this step never touches it.
        boolean unchanged = items.equals(recipe.ingredients()) && fluids.equals(recipe.fluidIngredients())
                && time == recipe.time() && ItemStack.matches(result, recipe.result());
        if (unchanged) {
            return recipe;
        }
        // Energy passes through unchanged here; adjust applies its stage multiplier afterwards in
        // scaleStage.
        return new MachineRecipe(recipe.station(), recipe.stage(), time, recipe.energy(),
                List.copyOf(items), List.copyOf(fluids), recipe.mass(), recipe.restore(),
                result, recipe.fluidResults(), recipe.minSize(), recipe.priority(),
        recipe.byproduct(), recipe.shape());
    }

    /** 液体量をタンク容量に収める。 */
    private static int fitTank(int amount) {
        // Amounts at or below the tank capacity pass through; larger ones are cut to it.
        return Math.min(amount, MachineType.tankCapacity());
    }

    /** 条件に合う先頭の消費材料（uses == 0）の個数（無ければ 0）。 */
    private static int countOf(List<MachineRecipe.ItemInput> items, Predicate<Ingredient> matches) {
        // Only consumed inputs (uses == 0) are considered, and only the first match counts. It
        // returns 0 when nothing matches.
        for (MachineRecipe.ItemInput input : items) {
            if (input.uses() == 0 && matches.test(input.ingredient())) {
                return input.count();
            }
        }
        return 0;
    }

    /** 条件に合う先頭の消費材料の個数を書き換える（0 以下はスロットごと外す）。 */
    private static void setCount(List<MachineRecipe.ItemInput> items, Predicate<Ingredient> matches, int count) {
        // Only the first consumed match is touched. Stopping right after it also keeps the index
        // valid after a removal. A count equal to the current one leaves the slot object as it is.
        for (int i = 0; i < items.size(); i++) {
            MachineRecipe.ItemInput input = items.get(i);
            if (input.uses() == 0 && matches.test(input.ingredient())) {
                if (count <= 0) {
                    items.remove(i);
                } else if (count != input.count()) {
                    items.set(i, new MachineRecipe.ItemInput(input.ingredient(), count, 0));
                }
                break;
            }
        }
    }

    /** 液体窒素の量を書き換える（0 以下は入力ごと外す）。 */
    private static void setNitrogen(List<MachineRecipe.FluidInput> fluids, IntUnaryOperator amount) {
        // The nitrogen input is found by registry path alone, whatever its namespace. Only the
        // first such fluid is changed, and a result of 0 or less removes it.
        for (int i = 0; i < fluids.size(); i++) {
            MachineRecipe.FluidInput input = fluids.get(i);
            if (BuiltInRegistries.FLUID.getKey(input.fluid()).getPath().equals("liquid_nitrogen")) {
                int scaled = amount.applyAsInt(input.amount());
                if (scaled <= 0) {
                    fluids.remove(i);
                } else {
                    fluids.set(i, new MachineRecipe.FluidInput(input.fluid(), scaled));
                }
                break;
            }
        }
    }
}
