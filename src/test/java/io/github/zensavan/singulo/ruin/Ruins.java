package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Test fixture: the mod loaded by the launcher, a fresh floor for each test in a corner of the
 * overworld no other test uses, players, bosses woken as their home blocks wake them, and one
 * whole fight.
 */
final class Ruins {
    private static int next;

    private Ruins() {
    }

    /** The overworld of the mod loaded as the game loads it. */
    static ServerLevel level() {
        return Launcher.startForTests();
    }

    /** A 41 × 41 stone floor at y 0; returns its centre. */
    static synchronized BlockPos floor(ServerLevel level) {
        BlockPos centre = new BlockPos(300 * ++next, 0, 7000);
        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) level.setBlockAndUpdate(centre.offset(x, 0, z), Blocks.STONE.defaultBlockState());
        }
        return centre;
    }

    /** Places the ruin template {@code path} at {@code origin} as a generated ruin has it; the first {@code block} in it. */
    static BlockPos placeRuin(ServerLevel level, BlockPos origin, String path, Block block) {
        StructureTemplate template = level.getStructureManager().getOrCreate(Singulo.id(path));
        StructurePlaceSettings settings = new StructurePlaceSettings();
        template.placeInWorld(level, origin, origin, settings, level.getRandom(), Block.UPDATE_CLIENTS);
        return template.filterBlocks(origin, settings, block).getFirst().pos();
    }

    static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(Singulo.id(path));
    }

    static ServerPlayer player(ServerLevel level, String name, BlockPos at) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(player);
        return player;
    }

    /** Wakes a boss at its home block the way a guardian core or relay summons it. */
    static <T extends RuinBoss> BiFunction<ServerLevel, BlockPos, T> woken(Supplier<EntityType<T>> kind) {
        return (level, home) -> {
            T boss = kind.get().create(level, EntitySpawnReason.TRIGGERED);
            Vec3 at = RuinBoss.spawnAt(home);
            boss.snapTo(at.x, at.y + boss.spawnHeight(), at.z, 0.0F, 0.0F);
            boss.awaken(home);
            level.addFreshEntity(boss);
            return boss;
        };
    }

    /** Server ticks as the running game makes them, between the pre and post tick events. */
    static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** What one fight showed. */
    record Fight<T extends RuinBoss>(T boss, BlockPos home, Vec3 spawned, boolean barShown, float playerHealth,
            float scaledLoss, List<String> logged, int experience, List<ItemStack> loot, ServerPlayer player) {
        /** How many of the item the boss dropped. */
        int dropped(String path) {
            return loot.stream().filter(stack -> stack.is(item(path))).mapToInt(ItemStack::getCount).sum();
        }
    }

    /**
     * One fight with the combat log on: the boss is summoned at a fresh home with a survival
     * player three blocks away, emerges and fights until it has hurt the player (at most
     * {@code ticks}); then, with effective health four times the attribute cap, it takes a
     * 40-point magic hit (scaled to a quarter), a 5-point hit from the player, and the given
     * blow at 1 health. The death timeline runs out before boss and player leave.
     */
    static <T extends RuinBoss> Fight<T> fight(BiFunction<ServerLevel, BlockPos, T> summon, String name, int ticks,
            BiFunction<ServerLevel, ServerPlayer, DamageSource> blow) throws IOException {
        ServerLevel level = level();
        BlockPos home = floor(level);
        ServerPlayer player = player(level, name, home.offset(3, 1, 0));
        T boss = summon.apply(level, home);
        Vec3 spawned = boss.position();
        tick(level, boss.emergeDuration());
        for (int i = 0; i < ticks && player.getHealth() >= player.getMaxHealth(); i++) tick(level, 1);
        boolean shown = boss.bossBar.getPlayers().contains(player);
        float health = player.getHealth();
        player.setHealth(player.getMaxHealth());

        boss.setEffectiveHealth(RuinBoss.HEALTH_CAP * 4);
        float before = boss.getHealth();
        boss.hurtServer(level, level.damageSources().magic(), 40F);
        float scaled = before - boss.getHealth();

        Path log = FMLPaths.GAMEDIR.get().resolve("logs").resolve("singulo-combat.log");
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).getPath();
        int lines = logged(log, path).size();
        int experience = player.totalExperience;
        boolean logging = ServerConfig.BOSS_COMBAT_LOG.get();
        ServerConfig.BOSS_COMBAT_LOG.set(true);
        try {
            boss.hurtServer(level, level.damageSources().playerAttack(player), 5F);
            boss.setHealth(1F);
            boss.invulnerableTime = 0;
            boss.hurtServer(level, blow.apply(level, player), 100_000F);
        } finally {
            ServerConfig.BOSS_COMBAT_LOG.set(logging);
        }
        int paid = player.totalExperience - experience;
        tick(level, boss.deathDuration() + 2);
        List<ItemStack> loot = level.getEntitiesOfClass(ItemEntity.class, new AABB(home).inflate(24),
                item -> item.getPersistentData().getBooleanOr("singulo_boss_loot", false))
                .stream().map(ItemEntity::getItem).toList();
        boss.discard();
        player.discard();
        return new Fight<>(boss, home, spawned, shown, health, scaled, logged(log, path).subList(lines, logged(log, path).size()), paid, loot, player);
    }

    /** The player's own blow. */
    static DamageSource byPlayer(ServerLevel level, ServerPlayer player) {
        return level.damageSources().playerAttack(player);
    }

    /** The events of the boss's kind in the combat log, oldest first. */
    private static List<String> logged(Path log, String boss) throws IOException {
        if (!Files.exists(log)) return List.of();
        try (var lines = Files.lines(log)) {
            return lines.map(line -> line.split("\t")).filter(columns -> columns.length > 2 && columns[2].equals(boss))
                    .map(columns -> columns[1]).toList();
        }
    }
}
