package io.github.zensavan.singulo.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's advancement criterion triggers. */
public final class SinguloTriggers {
    public static final DeferredRegister<CriterionTrigger<?>> REGISTER =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "singulo");

    /** One trigger for every named milestone; an advancement's condition names the milestone it waits for. */
    public static final Supplier<MilestoneTrigger> MILESTONE = REGISTER.register("milestone", MilestoneTrigger::new);

    /** Awards a named milestone to a player. */
    public static void milestone(ServerPlayer player, String id) {
        MILESTONE.get().trigger(player, id);
    }

    /** Awards a named milestone to every player within the radius of a block. */
    public static void milestoneNear(ServerLevel level, BlockPos pos, double radius, String id) {
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(radius))) {
            milestone(player, id);
        }
    }

    /** The milestone trigger: a condition matches the milestone named by its "id". */
    public static final class MilestoneTrigger extends SimpleCriterionTrigger<MilestoneTrigger.Instance> {
        @Override
        public Codec<Instance> codec() {
            return Instance.CODEC;
        }

        /** Grants every waiting condition that names this milestone. */
        public void trigger(ServerPlayer player, String id) {
            trigger(player, instance -> instance.id().equals(id));
        }

        /** A condition waiting for one named milestone. */
        public record Instance(Optional<ContextAwarePredicate> player, String id)
                implements SimpleCriterionTrigger.SimpleInstance {
            public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                    EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                    Codec.STRING.fieldOf("id").forGetter(Instance::id)).apply(i, Instance::new));
        }
    }

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloTriggers() {
    }
}
