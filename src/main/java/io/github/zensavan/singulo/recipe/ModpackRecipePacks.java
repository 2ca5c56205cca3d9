/*
 * Adds a server-data repository source that lists the packs under config/singulo/datapacks and
 * offers each one to the pack repository. Every pack found gets the id "singulo/" plus its file
 * name and the SERVER source. It also gets one shared selection config. A missing folder yields no
 * packs, and a listing failure is logged rather than thrown.
 */
package io.github.zensavan.singulo.recipe;

import io.github.zensavan.singulo.Singulo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * モッドパック用のデータパックを {@code config/singulo/datapacks/} から読み込み、サーバーデータとして供給する。
 */
public final class ModpackRecipePacks {
  /**
   * Not required, placed at the top by default, and not fixed in position.
   */
  private static final PackSelectionConfig SELECTION =
      new PackSelectionConfig(false, Pack.Position.TOP, false);

  private ModpackRecipePacks() {}

  public static void register(final AddPackFindersEvent event) {
    // サーバーデータの、信頼済みでないパック探索のときだけ供給する。
    if (event.getPackType() != PackType.SERVER_DATA || event.isTrusted()) {
      return;
    }
    final var root = FMLPaths.CONFIGDIR.get().resolve("singulo/datapacks");
    // The lambda runs discover each time the repository asks this source for packs, not once at
    // registration.
    event.addRepositorySource(consumer -> discover(root, consumer));
  }

  /** フォルダの中の datapack を列挙する。フォルダが無ければ何もしない。 */
  static void discover(final Path root, final Consumer<Pack> consumer) {
    // A missing folder (or a plain file at that path) adds no packs and logs nothing.
    if (!Files.isDirectory(root)) {
      return;
    }
    // Symlinked entries are checked against allowed_symlinks.txt in the game directory.
    final DirectoryValidator validator =
        LevelStorageSource.parseValidator(FMLPaths.GAMEDIR.get().resolve("allowed_symlinks.txt"));
    try {
      FolderRepositorySource.discoverPacks(root, validator, (path, resources) -> {
        // For example an entry named extra.zip becomes the pack id singulo/extra.zip with the
        // title extra.zip.
        final var id = path.getFileName().toString();
        final var location = new PackLocationInfo(
            "singulo/" + id, Component.literal(id), PackSource.SERVER, Optional.empty());
        final var pack = Pack.readMetaAndCreate(location, resources, PackType.SERVER_DATA, SELECTION);
        // A null pack, as readMetaAndCreate gives for unreadable pack metadata, is skipped.
        if (pack != null) {
          consumer.accept(pack);
        }
      });
    } catch (final IOException e) {
      // Packs already handed to the consumer before the failure stay offered.
      Singulo.LOGGER.warn("Could not list data packs in {}", root, e);
    }
  }
}
