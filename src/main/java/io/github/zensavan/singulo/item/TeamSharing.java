/*
 * Decides whether a player may act as a machine's owner by being on the same scoreboard team. The
 * owner's UUID is turned into a scoreboard name, from an online player first and otherwise from
 * the server's name cache, and that name is looked up in the issuer's team. The server config can
 * switch the check off.
 */
package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.generated.ServerConfig;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

import org.jspecify.annotations.Nullable;

/**
 * チーム共有設定 ({@code shareWithTeam}) に基づき、機械のオーナーと同じチームかを判定する。
 */
public final class TeamSharing {

    private TeamSharing() {}

    /**
     * {@code issuer} が {@code owner} と同じスコアボードチームに居るか。設定が無効、
     * {@code level} / {@code owner} が null、または未所属なら false。
     */
    public static boolean sameTeam(@Nullable Level level, @Nullable UUID owner, Player issuer) {
        if (level == null || owner == null || !enabled()) {
            return false;
        }
        PlayerTeam team = issuer.getTeam();
        if (team == null) {
            return false;
        }
        String ownerName = ownerName(level, owner);
        // Team membership is stored as scoreboard names, not UUIDs, which is why the owner's name
        // has to be resolved first.
        return ownerName != null && team.getPlayers().contains(ownerName);
    }

    private static boolean enabled() {
        // 設定が未ロードなら有効扱い。
        return !ServerConfig.SPEC.isLoaded() || ServerConfig.SHARE_WITH_TEAM.get();
    }

    /**
     * オーナー UUID からスコアボード名を解決する。ワールド上のプレイヤーを優先し、
     * 次にサーバーの名前キャッシュを引く。解決できなければ null。
     */
    private static @Nullable String ownerName(Level level, UUID owner) {
        Player p = level.getPlayerByUUID(owner);
        if (p != null) {
            return p.getScoreboardName();
        }
        MinecraftServer server = level.getServer();
        // With no server, as on the client, there is no name cache and the owner stays unresolved.
        UserNameToIdResolver nameToId = server == null
                ? null
                : server.services().nameToIdCache();
        return nameToId == null
                ? null
                : nameToId.get(owner).map(NameAndId::name).orElse(null);
    }
}
