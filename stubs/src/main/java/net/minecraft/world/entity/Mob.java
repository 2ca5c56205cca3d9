// Stand-in for Minecraft's Mob; the real class ships with the game.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

/** A living entity with AI: goals, a target, move/look/jump controls and navigation. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private @Nullable LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<net.minecraft.world.level.pathfinder.PathType, Float> pathfindingMalus =
            new EnumMap<>(net.minecraft.world.level.pathfinder.PathType.class);
    private net.minecraft.core.@Nullable BlockPos homePosition;
    private int homeRadius = -1;

    /** Extra cost of walking through a path type; a negative one forbids it. */
    public void setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    /** Keeps the mob within {@code radius} blocks of {@code pos}. */
    public void setHomeTo(net.minecraft.core.BlockPos pos, int radius) {
        this.homePosition = pos;
        this.homeRadius = radius;
    }

    /** Lets the mob roam freely again. */
    public void clearHome() {
        this.homePosition = null;
        this.homeRadius = -1;
    }

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    /** Called once when a spawner, structure or egg places the mob; returns the group's data. */
    public @Nullable SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Returns the data unchanged here; the game's Mob also adds a random follow-range bonus
        // and may make the mob left-handed.
        return data;
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    /** Sets the target through NeoForge's {@code LivingChangeTargetEvent}: cancelling keeps the old one. */
    public void setTarget(@Nullable LivingEntity target) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** Sets the walking speed, which is also the forward input the move control gives. */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    public float maxUpStep() {
        return (float) getStepHeight();
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    /**
     * Empty in this stub, so a mob is never despawned; the game's Mob removes mobs far from
     * players or on peaceful difficulty here.
     */
    public void checkDespawn() {
    }

    /** Whether the mob is tied to a lead; the stand-in has no leads. */
    public boolean isLeashed() {
        return false;
    }

    public boolean canBeLeashed() {
        return true;
    }

    @Override
    protected int getExperienceReward(ServerLevel level, @Nullable Entity killer) {
        return xpReward;
    }

    /** The melee hit: attack-damage attribute as mob damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = getAttribute(Attributes.ATTACK_DAMAGE) == null ? 0.0F : (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Only deals damage in this stub; the game's version also applies attack knockback and
        // weapon enchantment effects.
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    /** Right-click on the mob by a player. */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected final void serverAiStep() {
        if (noAi) return;
        ServerLevel level = (ServerLevel) level();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(level);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    @Override
    public void aiStep() {
        if (noAi) {
            setZza(0.0F);
            setXxa(0.0F);
        }
        super.aiStep();
    }

    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        // Ignores the given input and uses the mob's own strafe, vertical and forward values,
        // unlike the game's Mob, which moves by the argument it is passed.
        super.travel(new net.minecraft.world.phys.Vec3(xxa, yya, zza));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only these two flags are saved in this stub; the game's Mob also saves drop chances,
        // left-handedness and other state.
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
