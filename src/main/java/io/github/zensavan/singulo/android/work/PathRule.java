/*
 * Decodes path rules from a card inventory laid out as four rows of four slots, and tests
 * positions against their boxes. Each row pairs a work location card with an area card for the
 * rule's scope, and its last two slots may hold area cards for zones to avoid. read skips rows
 * whose first two cards are missing or from another dimension. crosses tells whether a move enters
 * or leaves a rule's scope, and stand gives the point to stand on above the via block.
 */
package io.github.zensavan.singulo.android.work;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

/** Decoded path/avoidance data; item components remain the persisted representation. */
public record PathRule(BlockPos via, BoundingBox scope, List<BoundingBox> zones) {
  public static final int ROWS = 4;
  public static final int COLS = 4;
  public static final int SLOTS = ROWS * COLS;

  /**
   * Only slot 0 takes a work location card; every other slot takes an area card.
   */
  public static boolean fits(int slot, ItemStack stack) {
    return slot == 0 ? WorkLocationCardItem.isCard(stack) : AreaCardItem.isCard(stack);
  }

  public static List<PathRule> read(IItemHandler inventory, int base, Level level) {
    var rules = new ArrayList<PathRule>();
    for (int row = 0; row < ROWS; row++) {
      // Row r starts at base + r × 4, so row 2's scope card sits at base + 9.
      var work = WorkLocationCardItem.pos(inventory.getStackInSlot(base + row * COLS));
      var scope = AreaCardItem.box(inventory.getStackInSlot(base + row * COLS + 1));
      if (work == null || scope == null
          || !WorkLocationCardItem.sameDimension(inventory.getStackInSlot(base + row * COLS), level)
          || !AreaCardItem.sameDimension(inventory.getStackInSlot(base + row * COLS + 1), level)) continue;
      var zones = new ArrayList<BoundingBox>();
      for (int avoid = 2; avoid < COLS; avoid++) {
        var zone = AreaCardItem.box(inventory.getStackInSlot(base + row * COLS + avoid));
        if (zone != null && AreaCardItem.sameDimension(inventory.getStackInSlot(base + row * COLS + avoid), level))
          zones.add(zone);
      }
      rules.add(new PathRule(work.immutable(), scope, List.copyOf(zones)));
    }
    return rules;
  }

  /** The vertical range reaches one block below the box and two blocks above it. */
  public static boolean inside(BoundingBox area, double x, double y, double z) {
    // The +1 on the max coordinates covers the whole last block; for a box spanning y 64 to 66, y
    // from 63 up to but not including 69 counts as inside.
    return x >= area.minX() && x < area.maxX() + 1
        && z >= area.minZ() && z < area.maxZ() + 1
        && y >= area.minY() - 1 && y < area.maxY() + 3;
  }

  public boolean crosses(Vec3 before, Vec3 after) {
    // True only when exactly one of the two points is inside the scope.
    return inside(scope, before.x, before.y, before.z) != inside(scope, after.x, after.y, after.z);
  }

  public Vec3 stand() {
    return Vec3.atBottomCenterOf(via.above());
  }
}
