package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.ruin.lab.RayleighLightAccess;
import io.github.zensavan.singulo.ruin.lab.RayleighLightListener;
import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side handling of the Rayleigh sky light: it is carried in bits 24-27
 * of packed light values, next to the block (low byte) and sky (bits 16-23)
 * channels.
 */
public final class RayleighLighting {
  /** Full Rayleigh light (15) in the tag bits. */
  public static final int NOON = 15 << 24;

  private RayleighLighting() {}

  /**
   * The level behind a light getter, resolved through its light engine, or null when the getter is
   * neither a {@code Level} nor a {@code RenderSectionRegion}, or when a {@code Level}'s engine reports
   * another level.
   */
  public static Level level(BlockAndLightGetter level) {
    if (!(level instanceof Level) && !(level instanceof RenderSectionRegion)) return null;
    Level resolved = level.getLightEngine() instanceof RayleighLightAccess access
        ? access.singulo$level() : null;
    if (level instanceof Level resident && resolved != resident) return null;
    return resolved;
  }

  /**
   * Adds the Rayleigh light to a packed light value: the sky channel is replaced by the native sky light
   * and the Rayleigh light goes into the tag bits. Unchanged when there is no Rayleigh light.
   */
  public static int pack(BlockAndLightGetter level, BlockPos pos, int packed) {
    Level surface = level(level);
    if (surface == null) return packed;
    int sky = RayleighSky.light(surface, pos);
    if (sky == 0) return packed;
    int base = level.getLightEngine().getLayerListener(LightLayer.SKY) instanceof RayleighLightListener listener
        ? listener.nativeLight().getLightValue(pos) : 0;
    return (packed & 0x00FFFF) | (base << 20) | (sky << 24);
  }

  /** Writes the Rayleigh light at {@code pos} into the tag bits of a packed light value. */
  public static int tag(BlockAndLightGetter level, BlockPos pos, int packed) {
    Level surface = level(level);
    return surface == null ? packed : (packed & 0xF0FFFFFF) | (RayleighSky.light(surface, pos) << 24);
  }

  /**
   * Weighted average of four packed light values, per channel: block (low byte), sky (bits 16-23) and
   * the Rayleigh tag (bits 24-27).
   */
  public static int blend(int c0, int c1, int c2, int c3, float w0, float w1, float w2, float w3) {
    int blockSky = (int) ((c0 & 0xFF) * w0 + (c1 & 0xFF) * w1 + (c2 & 0xFF) * w2 + (c3 & 0xFF) * w3);
    int sky = (int) ((c0 >>> 16 & 0xFF) * w0 + (c1 >>> 16 & 0xFF) * w1 + (c2 >>> 16 & 0xFF) * w2 + (c3 >>> 16 & 0xFF) * w3);
    int tag = (int) ((c0 >>> 24 & 0x0F) * w0 + (c1 >>> 24 & 0x0F) * w1 + (c2 >>> 24 & 0x0F) * w2 + (c3 >>> 24 & 0x0F) * w3);
    return (blockSky & 0xFF) | (sky & 0xFF) << 16 | (tag & 0x0F) << 24;
  }

  /** Marks the sections whose Rayleigh light changed, and their neighbours, for re-meshing. */
  public static void tick(ClientTickEvent.Post event) {
    Minecraft client = Minecraft.getInstance();
    if (client.level == null) return;
    for (long section : RayleighSky.takeChangedSections(client.level)) {
      client.levelRenderer.setSectionDirtyWithNeighbors(SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
    }
  }
}
