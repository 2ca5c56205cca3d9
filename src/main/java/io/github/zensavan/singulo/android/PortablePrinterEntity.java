/*
 * Plays a portable printer's short deploy sequence as a physics-free entity driven only by its
 * synced age, which the server advances once per tick. At fixed ages it plays an opening sound,
 * prints an android from the held printer item, walks that android off the bed, plays a closing
 * sound, and finally hands the printer back or drops it before removing itself. Clients read the
 * same age through openness to animate the lid, and read a one-item copy of the printer for
 * display. The printer stack, owner, kind, unit, age and printed android's id are saved, so a
 * reload resumes the timeline.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class PortablePrinterEntity extends Entity {

    /**
     * Timeline in ticks: opening runs from 0 to 16, printing starts at 16, step-off comes at 76,
     * closing starts at 88 and the entity finishes at 104.
     */
    public static final int     OPEN_TICKS = 16;
    public static final int     CLOSE_TICKS = 16;
    public static final int     STEP_OFF_TICKS = 12;
    public static final int     PRINT_START = OPEN_TICKS;
    public static final int     PRINT_END = OPEN_TICKS + 60;
    public static final int     CLOSE_START = PRINT_END + STEP_OFF_TICKS;
    public static final int     DONE = CLOSE_START + CLOSE_TICKS;
    /**
     * Height above this entity's feet at which the printed android is placed.
     */
    public static final float   BED = 0.25F;

    /**
     * The age lives in synced data so clients animate from the server's count; only the server
     * branch of tick writes it.
     */
    private static final EntityDataAccessor<Integer>    AGE = SynchedEntityData.defineId(PortablePrinterEntity.class, EntityDataSerializers.INT);
    /**
     * Display copy of the printer, limited to one item, sent to clients for rendering.
     */
    private static final EntityDataAccessor<ItemStack>  ITEM = SynchedEntityData.defineId(PortablePrinterEntity.class, EntityDataSerializers.ITEM_STACK);

    /**
     * The real printer stack carried while deployed; it is cleared once handed back or dropped, so
     * it cannot leave twice.
     */
    private ItemStack   printer = ItemStack.EMPTY;
    private @Nullable UUID   owner;
    private @Nullable AndroidKind kind;
    /**
     * Id of the printed android, looked up again at step-off; null while nothing has been printed.
     */
    private @Nullable UUID   android;
    private int         unit;

    /**
     * Physics are turned off, so the entity stays at the spot where it was placed.
     */
    public PortablePrinterEntity(EntityType<? extends PortablePrinterEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * A null kind still runs the whole timeline and returns the printer, but prints no android.
     */
    PortablePrinterEntity(Level level, Vec3 spot, float yRot, ItemStack printer, UUID owner, @Nullable AndroidKind kind, int unit) {
        this(SinguloEntities.PORTABLE_PRINTER.get(), level);
        this.snapTo(spot.x, spot.y, spot.z, yRot, 0.0F);
        this.setPrinter(printer);
        this.owner = owner;
        this.kind = kind;
        this.unit = unit;
    }

    /**
     * Keeps the full stack locally and syncs only a one-item copy, or EMPTY for an empty stack.
     */
    private void setPrinter(ItemStack stack) {
        this.printer = stack;
        this.entityData.set(ITEM, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
    }

    public ItemStack shownItem() {
        return this.entityData.get(ITEM);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(AGE, 0);
        builder.define(ITEM, ItemStack.EMPTY);
    }

    public int age() {
        return this.entityData.get(AGE);
    }

    /**
     * Maps age plus partial tick to 0..1: a linear ramp over the opening ticks, 1 until
     * CLOSE_START, then a ramp back down, all eased by smoothstep. For example, time 8 gives 8/16
     * = 0.5 and time 96 gives 1 - 8/16 = 0.5, both of which ease to 0.5; any time from 104 on
     * gives 0.
     */
    public float openness(float partialTick) {
        float time = this.age() + partialTick;
        float r;
        if (time < OPEN_TICKS) {
            r = time / OPEN_TICKS;
        } else if (time < CLOSE_START) {
            r = 1.0F;
        } else {
            r = 1.0F - Math.min(1.0F, (time - CLOSE_START) / (float) CLOSE_TICKS);
        }
        //: Smoothstep
        r = Mth.clamp(r, 0.0F, 1.0F);
        return r * r * (3.0F - 2.0F * r);
    }

    public ItemStack printer() {
        return this.printer;
    }

    /**
     * Clients only tick the base entity. The server increments the age before checking it, so its
     * first tick sees 1. Each event fires only when the age equals its mark, so after a reload any
     * marks already passed are not repeated.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;
        int age = this.age() + 1;
        this.entityData.set(AGE, age);
        if (age == 1) {
            level.playSound(null, this.blockPosition(), SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 0.6F, 1.6F);
        } else if (age == PRINT_START) {
            this.print(level);
        } else if (age == PRINT_END) {
            this.stepOff(level);
        } else if (age == CLOSE_START) {
            level.playSound(null, this.blockPosition(), SoundEvents.CHEST_CLOSE, SoundSource.PLAYERS, 0.6F, 1.6F);
        } else if (age >= DONE) {
            this.giveBack(level);
        }
    }

    /**
     * If the kind is null or the type fails to create an android, nothing is printed and the
     * timeline carries on. Otherwise the android is placed on the bed at full charge, filled and
     * equipped from this printer's unit, set to guard the owner around this spot, and added to the
     * level; its id is kept for stepOff.
     */
    private void print(ServerLevel level) {
        if (this.kind == null) return;
        RuinAndroid android = this.kind.type().create(level, EntitySpawnReason.TRIGGERED);
        if (android == null) return;

        android.snapTo(this.getX(), this.getY() + BED, this.getZ(), this.getYRot(), 0.0F);
        android.setCharge(android.maxCharge());
        PortableAndroidPrinterItem.refill(this.printer, android, this.unit);
        PortableAndroidPrinterItem.equipPlate(this.printer, android, this.unit);
        PortableAndroidPrinterItem.equipWeapon(this.printer, android, this.unit);
        android.startPrinting();
        android.makeGuard(this.owner, this.blockPosition(), 2, 30);
        android.loseStation();
        level.addFreshEntity(android);
        this.android = android.getUUID();
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.6F);
    }

    private void stepOff(ServerLevel level) {
        // Does nothing when no android was printed or it is no longer found in this level.
        if (this.android == null || !(level.getEntity(this.android) instanceof RuinAndroid android)) return;
        ServerPlayer owner = this.owner == null ? null : level.getServer().getPlayerList().getPlayer(this.owner);
        // Horizontal vector toward the owner when online in this level, otherwise one block along
        // this entity's facing; y is zeroed so the android walks level.
        Vec3 direction = (owner != null && owner.level() == level ? owner.position() : this.position().add(Vec3.directionFromRotation(0.0F, this.getYRot())))
            .subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
        // An owner standing straight above or below leaves a near-zero vector that cannot be
        // normalized, so the facing direction is used instead.
        if (direction.lengthSqr() < 1.0e-4D) direction = Vec3.directionFromRotation(0.0F, this.getYRot());

        //: Walk off the bed, toward the owner when nearby, else straight ahead
        Vec3 target = this.position().add(direction.normalize().scale(1.2D));
        // The target lies 1.2 blocks out along that direction, at the bed's own height.
        android.getNavigation().moveTo(target.x, this.getY(), target.z, 1.0D);
    }

    /**
     * The field is emptied before giving, so the remove call made by discard finds nothing left to
     * drop. The owner gets the printer only when online, in this level, within 64 blocks (4096 is
     * 64 squared) and with inventory room; otherwise it falls as an item just above the bed. The
     * entity discards itself either way.
     */
    private void giveBack(ServerLevel level) {
        if (!this.printer.isEmpty()) {
            ServerPlayer owner = this.owner == null ? null : level.getServer().getPlayerList().getPlayer(this.owner);
            ItemStack give = this.printer;
            this.printer = ItemStack.EMPTY;

            if (owner != null && owner.level() == level && owner.distanceToSqr(this) <= 4096.0D && owner.getInventory().add(give)) {
                level.playSound(null, owner.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3F, 1.2F);
            } else {
                level.addFreshEntity(new ItemEntity(level, this.getX(), this.getY() + 0.3D, this.getZ(), give));
            }
        }
        this.discard();
    }

    /**
     * Other entities can collide with it, but it cannot be targeted, damaged or pushed.
     */
    @Override
    public boolean canBeCollidedWith(Entity entity) {
        return true;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * When destroyed while still holding the printer, it drops the printer so the item is not
     * lost; removals that do not destroy, such as unloading, keep it in the saved data.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (reason.shouldDestroy() && !this.printer.isEmpty() && this.level() instanceof ServerLevel level) {
            level.addFreshEntity(new ItemEntity(level, this.getX(), this.getY() + 0.3D, this.getZ(), this.printer));
            this.printer = ItemStack.EMPTY;
        }
        super.remove(reason);
    }

    /**
     * The kind is matched by its saved id; a missing or unknown id leaves it null, so no android
     * would be printed. The age goes straight into synced data, so clients resume the animation at
     * that point.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = ValueIoCompat.read(input);
        this.setPrinter(NbtCompat.parseOptional(this.registryAccess(), tag.getCompoundOrEmpty("printer")));
        this.unit = tag.getIntOr("unit", 0);
        this.owner = tag.read("owner", UUIDUtil.CODEC).orElse(null);
        this.android = tag.read("android", UUIDUtil.CODEC).orElse(null);
        this.kind = null;
        for (AndroidKind kind : AndroidKind.values()) {
            if (kind.id.equals(tag.getStringOr("kind", ""))) this.kind = kind;
        }
        this.entityData.set(AGE, tag.getIntOr("age", 0));
    }

    /**
     * An empty printer and null ids or kind are left out; reading falls back to empty, null and 0
     * for them.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        if (!this.printer.isEmpty()) tag.put("printer", NbtCompat.save(this.printer, this.registryAccess()));
        if (this.owner != null) tag.store("owner", UUIDUtil.CODEC, this.owner);
        if (this.android != null) tag.store("android", UUIDUtil.CODEC, this.android);
        if (this.kind != null) tag.putString("kind", this.kind.id);
        tag.putInt("age", this.age());
        tag.putInt("unit", this.unit);
        output.store(tag);
    }
}
