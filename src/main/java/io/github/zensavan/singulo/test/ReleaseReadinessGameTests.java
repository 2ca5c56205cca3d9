/*
 * Game tests that drive an android's internal behaviour objects (work goal, daily life and patrol)
 * directly through reflection, with the android's AI turned off so only the invoked methods act.
 * Each test spawns a guard android, reaches its private members with the two reflection helpers,
 * calls one private method, and asserts on its effect: lease bookkeeping on a work console, items
 * kept when the android dies while tidying, kill counts in patrol reports, and seat choice. The
 * spawned android is discarded in a finally block wherever the test ends within the same call.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.ProcedureStep;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.android.work.WorkOrder;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Regression checks for android work leases, tidying, patrol reports and seating.
 */
@GameTestHolder("singulo_progression")
@PrefixGameTestTemplate(false)
public final class ReleaseReadinessGameTests {

	/**
	 * Reads a private field declared on the given class.
	 */
	private static Object field(Object target, Class<?> owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on that exact class, so callers pass the
		// owner class instead of relying on the runtime class.
		var field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// Unlike field, this looks the name up on the runtime class of target, so it only works
		// for fields declared directly there.
		var field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static RuinAndroid guard(GameTestHelper helper) {
		// The guard has no AI and no gravity, so nothing it does between ticks interferes with the
		// methods the tests invoke by hand.
		var guard = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
		guard.setNoAi(true);
		guard.setNoGravity(true);
		guard.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2))));
		guard.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 2)), 0, 0);
		helper.getLevel().addFreshEntity(guard);
		return guard;
	}

	/**
	 * After a job ends with leftover items to deposit, the next lease must still be fetchable and
	 * releasable when it is deferred.
	 */
	@GameTest(template = "empty", batch = "release_lease")
	public static void leftoverDepositDoesNotAbandonNextLease(GameTestHelper helper) throws Exception {
		var pos = new BlockPos(1, 1, 1);
		helper.setBlock(pos, SinguloBlocks.ANDROID_WORK_CONSOLE.get());
		var console = (WorkConsoleBlockEntity) helper.getBlockEntity(pos);
		var android = guard(helper);
		android.assignWork(helper.absolutePos(pos), 1);
		// A carried item gives the android something left over to deposit after its job.
		android.addToCarry(new ItemStack(Items.DIRT));

		var harvest = RecipeData.procedure(List.of(new ProcedureStep(3,
				helper.absolutePos(new BlockPos(4, 1, 4)), null, new ItemStack(Items.WHEAT)).recordedIn(helper.getLevel())),
				new ItemStack(Items.WHEAT));
		var order = new WorkOrder(2, new ItemStack(Items.WHEAT), 1L, null);
		order.workers.add(android.getUUID());
		// The step state constructor is private, so it is opened by reflection to build a step
		// already bound to the harvest procedure and a wheat block.
		var constructor = WorkOrder.StepState.class.getDeclaredConstructor(RecipeData.class, BlockPos.class,
				Block.class, long.class);
		constructor.setAccessible(true);
		order.steps.add(constructor.newInstance(harvest, helper.absolutePos(new BlockPos(4, 1, 4)),
				Blocks.WHEAT, 1L));
		console.orders().add(order);

		var goal = field(android, RuinAndroid.class, "workGoal");
		var after = goal.getClass().getDeclaredMethod("afterJob", WorkConsoleBlockEntity.class, WorkJob.class);
		after.setAccessible(true);
		try {
			// Ending a job while still carrying items must not leave the next lease held by this
			// android.
			after.invoke(goal, console, WorkJob.simple(WorkJob.Type.CRAFT, 1));
			// The next request must hand out the CRAFT job again; a lease left behind by afterJob
			// would block it.
			var next = console.requestJob(android, true);
			helper.assertTrue(next.type() == WorkJob.Type.CRAFT,
					"着手しない次の作業が借りっぱなしで再取得できない: " + next.type());
			console.fail(next, WorkConsoleBlockEntity.Failure.DEFERRED);
			// Deferring the fetched job must release it, bringing the step's in-progress count
			// back to 0.
			helper.assertTrue(order.steps.getFirst().inProgress == 0L, "保留した作業の進行中回数を解放しない");
			helper.succeed();
		} finally {
			android.discard();
		}
	}

	/** An item picked up while tidying must be dropped exactly once when the android dies. */
	@GameTest(template = "empty", batch = "release_tidy", timeoutTicks = 60)
	public static void tidyItemsSurviveAndroidDeath(GameTestHelper helper) throws Exception {
		var android = guard(helper);
		var life = field(android, RuinAndroid.class, "life");
		// Seven diamonds are spawned as a loose item entity and then handed to the android's
		// daily-life object as the item it is tidying.
		var drop = new ItemEntity(helper.getLevel(), android.getX(), android.getY(),
				android.getZ(), new ItemStack(Items.DIAMOND, 7));
		helper.getLevel().addFreshEntity(drop);
		set(life, "item", drop);
		set(life, "chest", helper.absolutePos(new BlockPos(6, 1, 6)));
		var tidy = life.getClass().getDeclaredMethod("tidy", ServerLevel.class);
		tidy.setAccessible(true);
		tidy.invoke(life, helper.getLevel());
		// Precondition: tidy must have taken the item entity out of the world, meaning the android
		// now holds the diamonds.
		helper.assertTrue(drop.isRemoved(), "片付けで拾う前提が成立していない");

		android.kill(helper.getLevel());
		helper.runAtTickTime(30, () -> {
			// All diamond entities within 3 blocks of the android's last block are summed: 0 means
			// the stack was lost, 14 means it was dropped twice.
			var found = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
					new AABB(android.blockPosition()).inflate(3),
					item -> item.getItem().is(Items.DIAMOND));
			int count = found.stream().mapToInt(item -> item.getItem().getCount()).sum();
			helper.assertTrue(count == 7, "片付け中の死亡で拾った物が消失・重複した: " + count);
			helper.succeed();
		});
	}

	@GameTest(template = "empty", batch = "release_report")
	public static void patrolReportCountsOnlyUnreportedKills(GameTestHelper helper) throws Exception {
		var android = guard(helper);
		var patrol = field(android, RuinAndroid.class, "patrol");
		var kill = patrol.getClass().getDeclaredMethod("onKill", ServerLevel.class, LivingEntity.class);
		var report = patrol.getClass().getDeclaredMethod("report");
		kill.setAccessible(true);
		report.setAccessible(true);
		// The zombie and skeleton are created but never added to the level; onKill only receives
		// them as kill targets.
		var zombie = EntityType.ZOMBIE.create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
		var skeleton = EntityType.SKELETON.create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
		zombie.setPos(android.position());
		skeleton.setPos(android.position());
		try {
			kill.invoke(patrol, helper.getLevel(), skeleton);
			// This first report consumes the skeleton kill, so later reports must not count it.
			report.invoke(patrol);
			kill.invoke(patrol, helper.getLevel(), zombie);
			kill.invoke(patrol, helper.getLevel(), zombie);
			var first = (Component) report.invoke(patrol);
			var firstText = (TranslatableContents) first.getContents();
			// The second format argument is the kill count: two zombie kills give 2, and 3 would
			// mean the reported skeleton was added again.
			helper.assertTrue(firstText.getArgs()[1].equals(2),
					"まとめた討伐の報告に古い別行を加算した: " + first);
			kill.invoke(patrol, helper.getLevel(), zombie);
			var next = (Component) report.invoke(patrol);
			var nextText = (TranslatableContents) next.getContents();
			// Only the one zombie killed after the previous report may be counted, not the two
			// already reported.
			helper.assertTrue(nextText.getArgs()[1].equals(1),
					"報告済みの同種の討伐を再加算した: " + next);
			// With no new kills since the last report, report must return null.
			helper.assertTrue(report.invoke(patrol) == null, "報告済みなのに再度報告した");
			helper.succeed();
		} finally {
			android.discard();
		}
	}

	/** A seat is chosen only when the space above it is free. */
	@GameTest(template = "empty", batch = "release_seat")
	public static void sittingRequiresSpaceForTheAndroid(GameTestHelper helper) throws Exception {
		var android = guard(helper);
		var pos = new BlockPos(4, 1, 2);
		helper.setBlock(pos, Blocks.OAK_STAIRS);
		helper.setBlock(pos.above(), Blocks.STONE);
		var life = field(android, RuinAndroid.class, "life");
		var findSeat = life.getClass().getDeclaredMethod("findSeat", ServerLevel.class);
		findSeat.setAccessible(true);
		try {
			// Stairs with stone directly above give no room to sit, so no seat may be found.
			helper.assertTrue(findSeat.invoke(life, helper.getLevel()) == null,
					"頭上の塞がれた椅子を選んだ");
			helper.setBlock(pos.above(), Blocks.AIR);
			// Once the block above is air, the seat returned must be the stairs' absolute
			// position.
			helper.assertTrue(helper.absolutePos(pos).equals(findSeat.invoke(life, helper.getLevel())),
					"空間を空けても椅子を使えない");
			helper.succeed();
		} finally {
			android.discard();
		}
	}
}
