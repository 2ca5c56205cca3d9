/*
 * Supplies numeric values for item model range selection, picked by the "kind" string decoded
 * through CODEC. Most kinds read the stack's own data through static item helpers. The two compass
 * kinds instead delegate to a vanilla lodestone compass angle.
 */
package io.github.zensavan.singulo.client;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.android.work.AreaCardItem;
import io.github.zensavan.singulo.android.work.SurveyGlassesItem;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.item.ExplorerCompassItem;
import io.github.zensavan.singulo.item.RelocationWrenchItem;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.CompassAngle;
import net.minecraft.client.renderer.item.properties.numeric.CompassAngleState;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;

import org.jspecify.annotations.Nullable;

/**
 * Numeric item model property whose value is chosen by its "kind" name.
 */
public final class SinguloItemProperty implements RangeSelectItemModelProperty {
    /**
     * The codec reads and writes only the kind field; no other state is stored.
     */
    public static final MapCodec<SinguloItemProperty> CODEC =
            Codec.STRING.fieldOf("kind").xmap(SinguloItemProperty::new, p -> p.kind);

    private final String kind;
    /**
     * Created once per property object and reused on every get call.
     */
    private final CompassAngle compass = new CompassAngle(true, CompassAngleState.CompassTarget.LODESTONE);

    public SinguloItemProperty(String kind) {
        this.kind = kind;
    }

    @Override
    public MapCodec<? extends RangeSelectItemModelProperty> type() {
        return CODEC;
    }

    @Override
    public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
        // Unknown kinds are only detected here, at evaluation, not when the codec decodes the
        // model.
        return switch (this.kind) {
            // Area cards give 0 with no corner set, 0.5 with only the first corner and 1 once a
            // full box exists, so a model can tell the three states apart.
            case "area_card" -> AreaCardItem.box(stack) != null ? 1f
                    : AreaCardItem.first(stack) != null ? 0.5f : 0f;
            case "work_location_card" -> WorkLocationCardItem.pos(stack) != null ? 1f : 0f;
            case "survey_glasses" -> SurveyGlassesItem.heightPredicate(stack);
            case "relocation_wrench" -> RelocationWrenchItem.mode(stack);
            // Reuse the vanilla lodestone compass angle on a copy that points at the item's target
            case "explorer_compass", "meteor_compass" -> {
                ItemStack pointed = stack.copy();
                // A null target from ExplorerCompassItem.pointing becomes an empty optional rather
                // than an error.
                pointed.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(
                        Optional.ofNullable(ExplorerCompassItem.pointing(stack)), false));
                yield this.compass.get(pointed, level, owner, seed);
            }
            default -> throw new IllegalArgumentException("Unknown Singulo numeric item property: " + this.kind);
        };
    }
}
