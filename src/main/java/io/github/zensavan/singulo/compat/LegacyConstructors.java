/*
 * Public subclasses that only forward to the superclass constructors of a slot, a container menu,
 * ground path navigation and two AI goals, so other code builds these types through one set of
 * signatures.
 */
package io.github.zensavan.singulo.compat;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;

public final class LegacyConstructors {
	private LegacyConstructors() {
	}

	public static class MenuSlot extends Slot {
		public MenuSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y);
		}
	}

	/**
	 * Because the class is abstract, callers must implement the menu's remaining abstract methods,
	 * as CraftingInput's anonymous menu does with quick-move and validity.
	 */
	public abstract static class CraftingMenu extends AbstractContainerMenu {
		public CraftingMenu(MenuType<?> type, int id) {
			super(type, id);
		}
	}

	public static class GroundNavigation extends GroundPathNavigation {
		public GroundNavigation(Mob mob, Level level) {
			super(mob, level);
		}
	}

	/**
	 * The speed is passed to the superclass unchanged, and no behavior is added.
	 */
	public static class StrollGoal extends WaterAvoidingRandomStrollGoal {
		public StrollGoal(PathfinderMob mob, double speed) {
			super(mob, speed);
		}
	}

	public static class RetaliationGoal extends HurtByTargetGoal {
		public RetaliationGoal(PathfinderMob mob) {
			super(mob);
		}
	}
}
