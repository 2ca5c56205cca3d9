// Stand-in for Minecraft's Player; the real class ships with the game.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.scores.PlayerTeam;
import org.jspecify.annotations.Nullable;

/** A player: profile, inventory, abilities, food, the open menu and experience. */
public abstract class Player extends LivingEntity {
    /** NeoForge: the key of the part of {@link #getPersistentData()} a respawned player keeps. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private int attackStrengthTicker;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /** The player's game mode, or null when unknown. */
    public abstract @Nullable GameType gameMode();

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** Whether the player may eat now: in creative, a food eaten when full, or while hungry. */
    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public @Nullable PlayerTeam getTeam() {
        var server = getServer();
        return server == null ? null : server.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        // The pos, face and stack arguments are ignored; when building is not allowed, Minecraft's
        // player still permits a stack whose adventure-mode can-place-on rule matches the block
        // behind that face.
        return mayBuild();
    }

    public double blockInteractionRange() {
        return getAttribute(Attributes.BLOCK_INTERACTION_RANGE) == null ? 4.5 : getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    /** How fast the player breaks the block with the held stack (tool speed only). */
    public float getDestroySpeed(BlockState state) {
        // Minecraft's player also applies haste, mining fatigue and the mining-efficiency
        // attribute, and slows breaking underwater or off the ground.
        return getMainHandItem().getDestroySpeed(state);
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    /** NeoForge: the same check with the block's place. */
    public boolean hasCorrectToolForDrops(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // The level and pos arguments are ignored; NeoForge's version also posts a harvest-check
        // event whose listeners may change the answer.
        return hasCorrectToolForDrops(state);
    }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) {
    }

    // ---- equipment through the inventory ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelectedItem();
        int index = Inventory.slotOf(slot);
        return index < 0 ? super.getItemBySlot(slot) : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setSelectedItem(stack);
            return;
        }
        int index = Inventory.slotOf(slot);
        if (index < 0) super.setItemSlot(slot, stack);
        else inventory.setItem(index, stack);
    }

    /** Throws a stack in front of the player; returns the item entity, or null on a client. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        return drop(stack, throwRandomly, false);
    }

    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel server)) return null;
        // The throwRandomly argument is ignored and the item gets no motion, whereas Minecraft's
        // player throws it along its look, or in a random direction when throwRandomly is true.
        ItemEntity item = new ItemEntity(server, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) item.setThrower(this);
        server.addFreshEntity(item);
        return item;
    }

    // ---- menus ----

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public boolean hasContainerOpen() {
        return containerMenu != inventoryMenu;
    }

    // ---- experience ----

    public void giveExperiencePoints(int amount) {
        // Negative amounts never lower the level here, and the total is not clamped; Minecraft's
        // player also steps levels down while progress is below 0 and keeps the total within 0 to
        // Integer.MAX_VALUE.
        totalExperience += amount;
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void resetStat(net.minecraft.stats.Stat<?> stat) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }

    /** A player's tick, between NeoForge's {@code PlayerTickEvent.Pre} and {@code Post}. */
    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        if (level() instanceof ServerLevel) inventory.tick();
        cooldowns.tick();
        attackStrengthTicker++;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    /** After moving, a living player who is no spectator touches the entities within a block around it (picking up items). */
    @Override
    public void aiStep() {
        super.aiStep();
        if (getHealth() > 0.0F && !isSpectator()) {
            for (net.minecraft.world.entity.Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!entity.isRemoved()) entity.playerTouch(this);
            }
        }
    }

    /** Ticks the held item needs to recharge a full-strength attack (20 / attack speed). */
    public float getCurrentItemAttackStrengthDelay() {
        double speed = getAttribute(Attributes.ATTACK_SPEED) == null ? 4.0 : getAttributeValue(Attributes.ATTACK_SPEED);
        return (float) (20.0 / speed);
    }

    /** How charged the next attack is, from 0 to 1, {@code adjust} ticks ahead. */
    public float getAttackStrengthScale(float adjust) {
        return net.minecraft.util.Mth.clamp((attackStrengthTicker + adjust) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    /**
     * Hits the entity with the held item: NeoForge's {@code AttackEntityEvent} may cancel it; the
     * damage is the attack damage attribute, scaled by how charged the attack is; a hurt living
     * target is knocked back and remembered as the player's last target.
     */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        // There are no critical hits, sweeping or sprint knockback here, all of which Minecraft's
        // attack has.
        float scale = getAttackStrengthScale(0.5F);
        double base = getAttribute(Attributes.ATTACK_DAMAGE) == null ? 1.0 : getAttributeValue(Attributes.ATTACK_DAMAGE);
        float damage = (float) base * (0.2F + scale * scale * 0.8F);
        attackStrengthTicker = 0;
        if (target.hurtOrSimulate(damageSources().playerAttack(this), damage)) {
            if (target instanceof LivingEntity living) {
                living.knockback(0.4, Math.sin(getYRot() * (Math.PI / 180.0)), -Math.cos(getYRot() * (Math.PI / 180.0)));
            }
            setLastHurtMob(target);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only experience and the selected slot are saved; Minecraft's player also writes its
        // inventory, abilities, food data and more.
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putFloat("XpP", experienceProgress);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }
}
