// Stand-in for Minecraft's LivingEntity; the real class ships with the game.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * An entity with health, attributes, effects and equipment. Damage goes through
 * {@link #hurtServer}: invulnerability frames, armour, then health; at zero health it dies.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float attackAnim;
    public float oAttackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected boolean dead;
    protected float lastHurt;
    private float speed;
    private boolean sprinting;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable LivingEntity lastHurtMob;
    protected @Nullable Player lastHurtByPlayer;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- attributes and health ----

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    /** Extra health from absorption; the stand-in gives none. */
    public float getAbsorptionAmount() {
        return 0.0F;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    public double getStepHeight() {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0.6 : step.getValue();
    }

    @Override
    protected double getDefaultGravity() {
        AttributeInstance gravity = getAttribute(Attributes.GRAVITY);
        return gravity == null ? 0.08 : gravity.getValue();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    /** Pushes this entity and {@code entity} apart when they touch. */
    protected void doPush(Entity entity) {
        entity.push(this);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean hasInfiniteMaterials() {
        return false;
    }

    public boolean isBlocking() {
        // Always false here; in the game it is true while a raised shield or other blocking item
        // is in use, so this stub never blocks a hit.
        return false;
    }

    /** Whether the entity glides (set by {@link #startFallFlying}, ended when it can no longer glide). */
    private boolean fallFlying;

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void startFallFlying() {
        fallFlying = true;
    }

    /** Gliding needs the air (not the ground, no vehicle) and a worn item with the glider component in its own slot. */
    public boolean canGlide() {
        if (onGround() || isPassenger()) return false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = getItemBySlot(slot);
            net.minecraft.world.item.equipment.Equippable equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
            if (stack.has(net.minecraft.core.component.DataComponents.GLIDER) && equippable != null && equippable.slot() == slot
                    && (!stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage() - 1)) return true;
        }
        return false;
    }

    public boolean isSleeping() {
        // Always false here; the game reports true while the entity has a sleeping position.
        return false;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public boolean isBaby() {
        return false;
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && !isSpectator() && isAlive();
    }

    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    /** Whether nothing solid lies on the straight line between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), other.getEyePosition(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // No NeoForge effect events are posted here; in the game, listeners can refuse an effect
        // before it applies and are told when it is added.
        if (!canBeAffected(effect)) return false;
        MobEffectInstance existing = activeEffects.get(effect.getEffect());
        if (existing == null) {
            MobEffectInstance added = new MobEffectInstance(effect);
            activeEffects.put(effect.getEffect(), added);
            onEffectAdded(added, source);
            return true;
        }
        if (!existing.update(effect)) return false;
        existing.getEffect().value().addAttributeModifiers(attributes, existing.getAmplifier());
        return true;
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        // Always true here; the game refuses some effects by entity type tag, such as poison and
        // regeneration for types that ignore them.
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        if (effect.getEffect().value().isInstantenous() && level() instanceof ServerLevel server) {
            effect.getEffect().value().applyInstantenousEffect(server, source, source, this, effect.getAmplifier(), 1.0);
            activeEffects.remove(effect.getEffect());
        } else {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    /** The effects on the entity now. */
    public java.util.Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) removed.getEffect().value().removeAttributeModifiers(attributes);
        return removed != null;
    }

    /** Ticks each effect; one that runs out is removed with its attribute modifiers. */
    protected void tickEffects() {
        if (!(level() instanceof ServerLevel server)) return;
        activeEffects.values().removeIf(effect -> {
            if (effect.tick(server, this)) return false;
            effect.getEffect().value().removeAttributeModifiers(attributes);
            return true;
        });
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    @Override
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    /** The stack being used (the use key held down), and the ticks of its use left. */
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand useItemHand = InteractionHand.MAIN_HAND;

    /** Starts using the stack in the hand for its item's use duration; an item with none is not used. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || !useItem.isEmpty()) return;
        int duration = stack.getItem().getUseDuration(stack, this);
        if (duration <= 0) return;
        useItem = stack;
        useItemRemaining = duration;
        useItemHand = hand;
    }

    /**
     * A tick of the use key held: the use ends once another item is in the hand; on the server, when its
     * duration runs out, the item finishes its use (a food is eaten) and the hand holds what is left.
     */
    private void updatingUsingItem() {
        if (useItem.isEmpty()) return;
        if (!ItemStack.isSameItem(getItemInHand(useItemHand), useItem)) {
            useItem = ItemStack.EMPTY;
            return;
        }
        useItem = getItemInHand(useItemHand);
        if (--useItemRemaining <= 0 && !level().isClientSide()) {
            ItemStack used = useItem;
            useItem = ItemStack.EMPTY;
            ItemStack result = used.finishUsingItem(level(), this);
            if (result != used) setItemInHand(useItemHand, result);
        }
    }

    /** The use key let go: the item's release runs with the ticks of use left, and the use ends. */
    public void releaseUsingItem() {
        ItemStack stack = useItem;
        useItem = ItemStack.EMPTY;
        if (!stack.isEmpty()) stack.getItem().releaseUsing(stack, level(), this, useItemRemaining);
    }

    public float getAttackAnim(float partialTick) {
        return oAttackAnim + (attackAnim - oAttackAnim) * partialTick;
    }

    // ---- combat ----

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        // Nothing here ever clears the attacker; the game forgets it once 100 ticks have passed
        // since this stamp.
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(@Nullable Player player, int memoryTime) {
        // memoryTime is ignored, so the player keeps kill credit until replaced; the game keeps it
        // only for that many ticks.
        this.lastHurtByPlayer = player;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living;
    }

    public @Nullable LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    /** The hits being applied to this entity, innermost last (a hit may cause another). */
    private final java.util.ArrayDeque<net.neoforged.neoforge.common.damagesource.DamageContainer> damageContainers =
            new java.util.ArrayDeque<>();

    /** A kill is a hit of the generic kill type for all the health there is, so the entity dies as from any hit. */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /**
     * Takes damage as NeoForge's game does: the hit goes to {@code LivingIncomingDamageEvent}
     * (cancelling drops it; the amount a listener sets is the one applied), then invulnerability
     * frames, then {@link #actuallyHurt}; returns whether it was taken.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        var container = new net.neoforged.neoforge.common.damagesource.DamageContainer(source, amount);
        damageContainers.addLast(container);
        try {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, container)).isCanceled()) {
                return false;
            }
            return hurtWith(level, source, container.getNewDamage());
        } finally {
            damageContainers.removeLast();
        }
    }

    private boolean hurtWith(ServerLevel level, DamageSource source, float amount) {
        if (amount < 0.0F) amount = 0.0F;
        boolean frames = invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (frames) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        // No knockback or shield block follows the hit here; the game pushes the entity away from
        // the attacker.
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && !(attacker == this)) {
            setLastHurtByMob(living);
            if (attacker instanceof Player player) setLastHurtByPlayer(player, 100);
            living.setLastHurtMob(this);
        }
        // No totem of undying is checked here; in the game a held totem can save the entity before
        // it dies.
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (death != null) playSound(death, getSoundVolume(), getVoicePitch());
            die(source);
        } else {
            SoundEvent hurt = getHurtSound(source);
            if (hurt != null) playSound(hurt, getSoundVolume(), getVoicePitch());
        }
        return true;
    }

    /**
     * Applies armour (through the hit's reduction modifiers), then {@code LivingDamageEvent.Pre},
     * whose listeners may change the damage, lowers health by what is left and posts
     * {@code LivingDamageEvent.Post} with the damage dealt.
     */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        var container = damageContainers.peekLast();
        if (container == null) container = new net.neoforged.neoforge.common.damagesource.DamageContainer(source, amount);
        // Only armour lowers the hit here; the game also takes off resistance, protection
        // enchantments and absorption, and wears down the armour, before health drops.
        float armor = container.setReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ARMOR,
                amount - getDamageAfterArmorAbsorb(source, amount));
        container.setNewDamage(Math.max(0.0F, amount - armor));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre(this, container));
        float damage = Math.max(0.0F, container.getNewDamage());
        container.setNewDamage(damage);
        if (damage != 0.0F) setHealth(getHealth() - damage);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, container));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float effective = Math.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return amount * (1.0F - effective / 25.0F);
    }

    /**
     * Landing: NeoForge's fall event may cancel or change the fall; what is left past the safe
     * 3 blocks hurts, scaled by the fall damage multiplier.
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        net.neoforged.neoforge.event.entity.living.LivingFallEvent event =
                new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, fallDistance, multiplier);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        // The safe distance is fixed at 3 blocks here; the game reads it from the safe fall
        // distance attribute, which effects and items can change.
        int damage = (int) Math.ceil((event.getDistance() - 3.0)
                * event.getDamageMultiplier() * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    /** The pre-1.21 name of {@link #hurtOrSimulate}, kept for callers of either form. */
    public boolean hurt(DamageSource source, float amount) {
        return hurtOrSimulate(source, amount);
    }

    /** Dies of the hit, unless a {@code LivingDeathEvent} listener cancels it (then it lives on). */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        LivingEntity killer = getKillCredit();
        if (level() instanceof ServerLevel server) {
            if (killer != null) killer.killedEntity(server, this, source);
            dropAllDeathLoot(server, source);
        }
    }

    public boolean killedEntity(ServerLevel level, LivingEntity victim, DamageSource source) {
        return true;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // No mob-loot game rule check guards these drops here, and no NeoForge drops event
        // collects them before they land.
        dropFromLootTable(level, source, lastHurtByPlayer != null);
        dropEquipment(level);
        if (shouldDropExperience() && lastHurtByPlayer != null) {
            int xp = getExperienceReward(level, source.getEntity());
            if (xp > 0) ExperienceOrb.award(level, position(), xp);
        }
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
        getLootTable().ifPresent(table -> dropFromLootTable(level, source, playerKill, table));
    }

    /** Rolls the given table and drops what it yields where the entity stands. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table) {
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        level.getServer().reloadableRegistries().getLootTable(table).getRandomItems(params)
                .forEach(stack -> spawnAtLocation(level, stack));
    }

    /** The entity's own loot table: {@code <namespace>:entities/<type path>}. */
    public java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getLootTable() {
        return java.util.Optional.of(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                EntityType.getKey(getType()).withPrefix("entities/")));
    }

    /** Whether a death drops loot at all: babies drop none. */
    protected boolean shouldDropLoot(ServerLevel level) {
        return !isBaby();
    }

    /** Plays the pick-up of {@code item}; the stand-in draws nothing. */
    public void take(Entity item, int amount) {
    }

    /** Moves the walk animation on by how far the entity went this tick. */
    public void calculateEntityAnimation(boolean flying) {
        Vec3 motion = new Vec3(getX() - xo, flying ? getY() - yo : 0.0, getZ() - zo);
        walkAnimation.update((float) Math.min(1.0, motion.length() * 4.0), 0.4F);
    }

    protected void dropEquipment(ServerLevel level) {
    }

    public boolean shouldDropExperience() {
        return !isBaby();
    }

    protected int getExperienceReward(ServerLevel level, @Nullable Entity killer) {
        return 0;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    /** Pushes away from (x, z) with the given strength, less by knockback resistance. */
    public void knockback(double strength, double x, double z) {
        // No NeoForge knockback event is posted here; in the game its listeners can cancel the
        // push or change its strength and direction.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-5) return;
        Vec3 push = new Vec3(x / length * strength, 0.0, z / length * strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return 1.0F;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        aiStep();
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        }
        oAttackAnim = attackAnim;
        attackAnim = swinging ? swingTime / 6.0F : 0.0F;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
    }

    /** One step of movement from the entity's inputs and motion; an immobile (dying) entity thinks and steers no more. */
    public void aiStep() {
        if (fallFlying && !level().isClientSide() && !canGlide()) fallFlying = false;
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            if (level() instanceof ServerLevel server) serverAiStep();
        }
        travel(new Vec3(xxa, yya, zza));
    }

    /** Whether the entity can't act: a dying one can't. */
    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected boolean isEffectiveAi() {
        return !level().isClientSide();
    }

    protected void serverAiStep() {
    }

    /** Applies input, gravity and friction, then moves. */
    public void travel(Vec3 input) {
        // Only ground and air movement exist here; the game has its own paths for water, lava and
        // gliding.
        if (input.lengthSqr() > 1.0E-7) {
            // Ground friction is fixed at 0.6 here; the game reads the slipperiness of the block
            // underfoot, so ice moves like stone in this stub.
            float friction = onGround() ? 0.6F * 0.91F : 0.91F;
            float accel = onGround() ? getSpeed() * (0.216F / (friction * friction * friction))
                    : isNoGravity() ? getSpeed() * 0.1F : 0.02F;
            Vec3 relative = getInputVector(input, accel, getYRot());
            setDeltaMovement(getDeltaMovement().add(relative));
        }
        if (jumping && onGround()) {
            // Jump speed is fixed at 0.42 here; the game takes it from the jump strength
            // attribute, the block's jump factor and jump boost, and adds a forward push when
            // sprinting.
            setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Levitation replaces gravity: the entity rises, easing toward 0.05 a tick per level.
        MobEffectInstance levitation = getEffect(net.minecraft.world.effect.MobEffects.LEVITATION);
        // Slow falling is not handled here; in the game it caps the downward pull at 0.01 a tick.
        double y = levitation != null ? motion.y + (0.05 * (levitation.getAmplifier() + 1) - motion.y) * 0.2
                : motion.y - getGravity();
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        setDeltaMovement(motion.x * friction, y * 0.98, motion.z * friction);
        walkAnimation.update((float) Math.min(1.0, Math.sqrt(motion.x * motion.x + motion.z * motion.z) * 4.0), 0.4F);
    }

    private static Vec3 getInputVector(Vec3 input, float speed, float yRot) {
        double length = input.lengthSqr();
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(yRot * (Math.PI / 180.0));
        double cos = Math.cos(yRot * (Math.PI / 180.0));
        return new Vec3(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin);
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health and two timers are saved here; the game also saves effects, attributes,
        // absorption and more, which this stub loses on reload.
        output.putFloat("Health", getHealth());
        output.putShort("HurtTime", (short) hurtTime);
        output.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getShortOr("HurtTime", (short) 0);
        deathTime = input.getShortOr("DeathTime", (short) 0);
    }
}
