package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * The eight android varieties, each with its entity type, origin and print
 * cost.
 */
public enum AndroidKind {
    /**
     * Declaration order is the order seen by values(), ruinKinds(), prototypes() and byId.
     */
    BLADE("blade", SinguloEntities.BLADE_ANDROID, Origin.RUIN, 1),
    WHIP("whip", SinguloEntities.WHIP_ANDROID, Origin.RUIN, 1),
    SABER("saber", SinguloEntities.SABER_ANDROID, Origin.RUIN, 1),
    AXE("axe", SinguloEntities.AXE_ANDROID, Origin.PROTOTYPE, 1),
    BIT("bit", SinguloEntities.BIT_ANDROID, Origin.PROTOTYPE, 1),
    GUNNER("gunner", SinguloEntities.GUNNER_ANDROID, Origin.HIDDEN, 3),
    KATANA("katana", SinguloEntities.KATANA_ANDROID, Origin.HIDDEN, 3),
    SPARK("spark", SinguloEntities.SPARK_ANDROID, Origin.HIDDEN, 3);

    public enum Origin { RUIN, PROTOTYPE, HIDDEN }

    /** Stable id used in keys and lookups. */
    public final String id;
    /**
     * The supplier is only resolved in type(), so loading the enum does not need registered entity
     * types.
     */
    private final Supplier<? extends EntityType<? extends RuinAndroid>> type;
    public final Origin origin;
    /** True for kinds of Ruin origin. */
    public final boolean ruinPrinted;
    /**
     * Print cost of this kind: Ruin and Prototype varieties cost 1, Hidden
     * varieties cost 3.
     */
    public final int printCost;

    /**
     * ruinPrinted is derived from origin, so the two cannot disagree.
     */
    AndroidKind(String id, Supplier<? extends EntityType<? extends RuinAndroid>> type, Origin origin, int printCost) {
        this.id = id;
        this.type = type;
        this.origin = origin;
        this.printCost = printCost;
        this.ruinPrinted = origin == Origin.RUIN;
    }

    public static AndroidKind[] ruinKinds() {
        // This returns a fresh array each call: BLADE, WHIP, SABER.
        return Arrays.stream(values()).filter(k -> k.origin == Origin.RUIN).toArray(AndroidKind[]::new);
    }

    public static AndroidKind[] prototypes() {
        // This returns a fresh array: AXE, BIT. No accessor lists HIDDEN kinds.
        return Arrays.stream(values()).filter(k -> k.origin == Origin.PROTOTYPE).toArray(AndroidKind[]::new);
    }

    public EntityType<? extends RuinAndroid> type() {
        return type.get();
    }

    /** Base translation key for this kind's nickname. */
    public String nicknameKey() {
        // For example "gui.singulo.android.nickname.blade".
        return "gui.singulo.android.nickname." + id;
    }

    /** Id of this kind's memory. */
    public String memoryId() {
        // For example "android_memory_gunner".
        return "android_memory_" + id;
    }

    /**
     * The match is exact and case-sensitive. Unknown ids give null, which callers must handle.
     */
    public static @Nullable AndroidKind byId(String id) {
        for (AndroidKind kind : values()) {
            if (kind.id.equals(id)) return kind;
        }
        return null;
    }
}
