/*
 * Runs the ClearLag plug-in through console lines and manual ticks, then checks the text it prints
 * and which entities remain in the world. Each test gets a new server in its own temporary folder,
 * and the plug-in's config.yml lives there, so configure can edit it without touching other tests.
 * run and ticks both empty the shared output list before they act, so each returns only what its
 * own step printed. configure rewrites config.yml in place and reloads it with the clearlag reload
 * command, and the steps after it depend on the edited values.
 */
package de.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Each test loads ClearLag from its plugin.yml on the stand-in server, as the server's own start does, with an
// operator "admin" at 0 64 0, and drives it with console lines and hand-stepped ticks.
class ClearLagTest {

	/**
	 * JUnit gives each test a fresh empty directory in this field, so one test's config edits
	 * never reach the next test.
	 */
	@TempDir
	File folder;
	/**
	 * Every printed line lands here through the consumer handed to the server; a test that reads
	 * the list directly, as the performance test does, sees everything since the last run or ticks
	 * call.
	 */
	private final List<String> output = new ArrayList<>();
	private StandInServer server;
	private World world;

	@BeforeEach
	void start() throws Exception {
		server = new StandInServer(folder, output::add);
		server.load(getClass().getClassLoader());
		// Only this first world is inspected, by left() and by the entity lookups in the tests.
		world = Bukkit.getWorlds().get(0);
		run("join admin 0 64 0");
		run("op admin");
	}

	private String run(String line) {
		// Clearing first means contains checks see only what this one console line printed.
		output.clear();
		server.run(line);
		return String.join("\n", output);
	}

	private String ticks(int count) {
		output.clear();
		// The ticks run back to back with no pause, so little real time passes; tests that need
		// real time sleep between ticks themselves.
		for (int i = 0; i < count; i++) {
			server.tick();
		}
		return String.join("\n", output);
	}

	private String configure(String from, String to) throws Exception {
		Path config = folder.toPath().resolve("plugins/ClearLag/config.yml");
		// String.replace swaps every occurrence of from; if from is not found, the file stays the
		// same and the reload quietly keeps the old value, so from must match the file text
		// exactly, indentation included.
		Files.writeString(config, Files.readString(config).replace(from, to));
		return run("as admin clearlag reload");
	}

	// What is left in the world, an item by its material, sorted.
	private String left() {
		// A dropped item is named by its material, so two stones read STONE STONE; sorting makes
		// the result independent of spawn order.
		return world.getEntities().stream().map(entity -> entity instanceof Item item ? item.getItemStack().getType().name() : entity.getType().name())
				.sorted().collect(Collectors.joining(" "));
	}

	@Test
	void helpAndPermissions() {
		assertTrue(run("as admin clearlag").contains("--- ClearLag Help ---"));
		assertTrue(run("as admin clearlag help").contains("/clearlag mobkill <all|evil|good>"));
		// A line without an "as" prefix comes from the console, and the console is refused.
		assertTrue(run("clearlag help").contains("This command can only be executed by players."));
		run("join guest 1 64 1");
		assertTrue(run("as guest clearlag help").contains("You do not have permission to execute this command."));
		run("perm guest clearlag.admin");
		// clearlag.admin gets guest past the first check, but clear still needs its own
		// clearlag.clear node.
		assertTrue(run("as guest clearlag clear").contains("You do not have permission for this command."));
		run("perm guest clearlag.clear");
		assertTrue(run("as guest clearlag clear").contains("entities have been removed!"));
	}

	@Test
	void clearRemovesItemsAndProjectilesButNotExcludedTypes() throws Exception {
		run("spawn ZOMBIE 1 64 1");
		run("spawn ARROW 2 64 2");
		run("drop STONE 3 64 3");
		run("spawn ARMOR_STAND 4 64 4");
		run("spawn ITEM_FRAME 5 64 5");
		// Of the five entities spawned, only the arrow and the stone go; the zombie is a mob, and
		// the armor stand and item frame are excluded, so the count is 2.
		assertTrue(run("as admin clearlag clear").contains("[broadcast] " + ChatColor.GREEN + "[ClearLag] 2 entities have been removed!"));
		assertEquals("ARMOR_STAND ITEM_FRAME PLAYER ZOMBIE", left());
		// Putting ARROW in place of ITEM_FRAME in the exclusion list lets a new arrow survive, so
		// the count drops to 0.
		configure("- ITEM_FRAME", "- ARROW");
		run("spawn ARROW 2 64 2");
		assertTrue(run("as admin clearlag clear").contains("0 entities have been removed!"));
	}

	@Test
	void entityLeavesItems() {
		run("spawn ZOMBIE 1 64 1");
		run("spawn ARROW 2 64 2");
		run("drop STONE 3 64 3");
		run("as admin clearlag entity");
		// entity removes the arrow but keeps the dropped stone and the zombie.
		assertEquals("PLAYER STONE ZOMBIE", left());
	}

	@Test
	void itemsLeavesEntitiesAndExcludedItems() throws Exception {
		configure("excluded-items: []", "excluded-items: [DIAMOND]");
		run("spawn ZOMBIE 1 64 1");
		run("drop STONE 2 64 2");
		run("drop DIAMOND 3 64 3");
		// DIAMOND is listed, so of the two drops only the stone is removed, which gives a count of
		// 1.
		assertTrue(run("as admin clearlag items").contains("1 entities have been removed!"));
		assertEquals("DIAMOND PLAYER ZOMBIE", left());
	}

	@Test
	void reloadAppliesTheEditedFileAndDebugModeLogsRefusals() throws Exception {
		assertTrue(configure("debug-mode: false", "debug-mode: true").contains("[ClearLag] Configuration reloaded!"));
		configure("chunk-limit: 10", "chunk-limit: 0");
		// With a chunk limit of 0, even the first armor stand is over the limit, and debug mode
		// logs it with the counts 0/0 for the chunk and 0/100 overall.
		assertTrue(run("spawn ARMOR_STAND 1 64 1").contains("[DEBUG] Armor Stand spawn cancelled. Chunk: 0/0, Global: 0/100"));
	}

	@Test
	void performanceReportsNumbersAndLowTicksPerSecondAreWarned() throws Exception {
		for (int i = 0; i < 21; i++) {
			// A tick every 60 ms is roughly 16.7 ticks per second, below the normal 20, which
			// should trigger the low-TPS warning.
			Thread.sleep(60);
			server.tick();
		}
		assertTrue(String.join("\n", output).contains("WARNING [ClearLag] WARNING: Server TPS is low: "));
		// Two decimals with either a dot or a comma as the separator.
		String number = " [0-9]+[.,][0-9]{2}";
		String report = run("as admin clearlag performance");
		assertTrue(report.matches("(?s).*TPS \\(1/5/10 min\\):" + number + " /" + number + " /" + number + "\n.*"), report);
		assertTrue(report.matches("(?s).*MSPT \\(1/5/10 min\\):" + number + " /" + number + " /" + number + "\n.*"), report);
		// Rebuilds the first figure with a dot so parseDouble also accepts a comma-formatted
		// value.
		double tps = Double.parseDouble(report.replaceAll("(?s).*TPS \\(1/5/10 min\\): ([0-9]+)[.,]([0-9]+).*", "$1.$2"));
		double mspt = Double.parseDouble(report.replaceAll("(?s).*MSPT \\(1/5/10 min\\): ([0-9]+)[.,]([0-9]+).*", "$1.$2"));
		// TPS times MSPT must come to 1000 within 1; for example, 16.67 TPS and 60.00 MSPT give
		// 1000.2.
		assertEquals(1000, tps * mspt, 1, report);
		assertTrue(report.matches("(?s).*CPU Usage \\(1/5/10 min\\):" + number + "% /" + number + "% /" + number + "%\n.*"), report);
		assertTrue(report.matches("(?s).*RAM Usage \\(1/5/10 min\\): [0-9]+MB / [0-9]+MB / [0-9]+MB\n.*"), report);
	}

	@Test
	void mobkillTakesItsOwnMobs() {
		run("spawn ZOMBIE 1 64 1");
		run("spawn COW 2 64 2");
		run("spawn ARMOR_STAND 3 64 3");
		assertTrue(run("as admin clearlag mobkill dragons").contains("0 mobs of type 'dragons' were killed."));
		// EVIL is accepted and echoed as 'evil', and only the zombie dies.
		assertTrue(run("as admin clearlag mobkill EVIL").contains("1 mobs of type 'evil' were killed."));
		assertEquals("ARMOR_STAND COW PLAYER", left());
		run("spawn CREEPER 4 64 4");
		run("as admin clearlag mobkill good");
		// good takes the cow and leaves the creeper; the armor stand survives every option.
		assertEquals("ARMOR_STAND CREEPER PLAYER", left());
		run("spawn PIG 5 64 5");
		run("as admin clearlag mobkill all");
		assertEquals("ARMOR_STAND PLAYER", left());
		assertTrue(run("as admin clearlag mobkill").contains("Usage: /clearlag mobkill <all|evil|good>"));
	}

	@Test
	void scanCountsChunksAndEntities() {
		run("spawn ZOMBIE 1 64 1");
		run("drop STONE 2 64 2");
		run("drop DIRT 3 64 3");
		String scan = run("as admin clearlag scan");
		// The zombie's spawn check loaded the three chunks toward negative X and Z too.
		assertTrue(scan.contains("Total Loaded Chunks: 4"), scan);
		// The four entities are the player, the zombie and the two items.
		assertTrue(scan.contains("Total Entities: 4"), scan);
		assertTrue(scan.contains("Total Items: 2"), scan);
		// An item line is followed by a gray sub-line, which is checked only by its prefix.
		assertTrue(scan.contains("- ITEM: 2\n" + ChatColor.GRAY + "  - "), scan);
		assertTrue(scan.contains("- ZOMBIE: 1"), scan);
	}

	@Test
	void tabCompletesSubcommandsAndMobkillOptions() {
		// An empty last argument offers every subcommand, in the plug-in's own order.
		assertEquals("[clear, entity, items, reload, performance, mobkill, scan, help]", run("tab admin clearlag "));
		// Matching ignores case, so PE gives performance.
		assertEquals("[performance]", run("tab admin clearlag PE"));
		assertEquals("[all, evil, good]", run("tab admin clearlag mobkill "));
		assertEquals("[good]", run("tab admin clearlag mobkill g"));
	}

	@Test
	void autoClearWarnsThenClears() throws Exception {
		run("spawn ARROW 1 64 1");
		run("drop STONE 2 64 2");
		// 6019 ticks stop one short of the clear that the next single tick performs, so all five
		// warnings appear but nothing is removed yet.
		String countdown = ticks(6019);
		for (int seconds : new int[] {300, 60, 30, 10, 5}) {
			assertTrue(countdown.contains("[broadcast] " + ChatColor.GOLD + "[ClearLag] Items and entities will be cleared in " + ChatColor.RED + seconds + ChatColor.GOLD + " seconds!"), "" + seconds);
		}
		assertFalse(countdown.contains("removed"));
		assertTrue(ticks(1).contains("2 entities have been removed!"));
		assertEquals("PLAYER", left());
		// The newline and two-space indent make the match hit the enabled key under auto-clear and
		// not another enabled key.
		configure("auto-clear:\n  enabled: true", "auto-clear:\n  enabled: false");
		// 6100 ticks last longer than a full cycle, yet nothing is broadcast.
		assertFalse(ticks(6100).contains("[broadcast]"));
	}

	@Test
	void armorStandsAndItemFramesAreLimitedPerChunkAndGlobally() {
		for (int i = 0; i < 10; i++) {
			run("spawn ARMOR_STAND 1 64 1");
		}
		// Ten stands fill chunk 0,0, so the eleventh is refused, the player is told, and a single
		// ARMOR_STAND item is dropped in its place.
		String refused = run("spawn ARMOR_STAND 1 64 1");
		assertTrue(refused.contains("[to admin] " + ChatColor.RED + "The Armor Stand limit has been reached in this area!"), refused);
		assertTrue(refused.contains("spawn of ARMOR_STAND refused"), refused);
		assertEquals(1, world.getEntities().stream().filter(entity -> entity instanceof Item item && item.getItemStack().getType().name().equals("ARMOR_STAND")).count());
		Entity stand = world.getEntities().stream().filter(entity -> entity.getType() == EntityType.ARMOR_STAND).findFirst().get();
		// Killing one stand frees a slot in that chunk.
		run("kill " + stand.getEntityId());
		assertTrue(run("spawn ARMOR_STAND 1 64 1").contains("spawned"));
		// Chunks 1 to 9 along X take 10 stands each, which with chunk 0 makes 100; so x=200, in
		// chunk 12, is refused even though that chunk is empty.
		for (int chunk = 1; chunk < 10; chunk++) {
			for (int i = 0; i < 10; i++) {
				run("spawn ARMOR_STAND " + (16 * chunk) + " 64 1");
			}
		}
		assertEquals("spawn of ARMOR_STAND refused", run("spawn ARMOR_STAND 200 64 1"));
		// Unloading chunk 1,0 takes its 10 stands out of the global count, which leaves room for
		// one more.
		run("unload 1 0");
		assertTrue(run("spawn ARMOR_STAND 200 64 1").contains("spawned"));
		for (int i = 0; i < 10; i++) {
			// z=40 is chunk 0,2, where item frames fill their own limit of 10.
			run("spawn ITEM_FRAME 1 64 40");
		}
		assertEquals("spawn of ITEM_FRAME refused", run("spawn ITEM_FRAME 1 64 40"));
		Entity frame = world.getEntities().stream().filter(entity -> entity.getType() == EntityType.ITEM_FRAME).findFirst().get();
		run("kill " + frame.getEntityId());
		assertTrue(run("spawn ITEM_FRAME 1 64 40").contains("spawned"));
	}

	@Test
	void redstoneChangesWithinTheCooldownKeepTheOldCurrent() throws Exception {
		assertEquals("current 15", run("redstone 1 64 1 15"));
		// A second change at the same block right away keeps the current at 15, while a different
		// block can still change.
		assertEquals("current 15", run("redstone 1 64 1 0"));
		assertEquals("current 7", run("redstone 2 64 2 7"));
		// After 60 ms the cooldown has passed, so the change to 0 is kept.
		Thread.sleep(60);
		assertEquals("current 0", run("redstone 1 64 1 0"));
	}

	@Test
	void mobSpawnsAreLimitedInTheTwoByTwoChunkArea() {
		for (int i = 0; i < 30; i++) {
			run("spawn ZOMBIE 1 64 1");
		}
		for (int i = 0; i < 20; i++) {
			run("spawn COW 1 64 1");
		}
		// 17 64 17 lies in chunk 1,1, inside the two-by-two area around chunk 0,0 that already
		// holds 30 zombies and 20 cows, so both spawns are refused there.
		assertEquals("spawn of ZOMBIE refused", run("spawn ZOMBIE 17 64 17"));
		assertEquals("spawn of COW refused", run("spawn COW 17 64 17"));
		// A SPAWNER spawn gets through despite the limit, and 33 64 33, in chunk 2,2, counts
		// afresh.
		assertTrue(run("spawn ZOMBIE 17 64 17 SPAWNER").contains("spawned"));
		assertTrue(run("spawn ZOMBIE 33 64 33").contains("spawned"));
	}

	@Test
	void farmGrowthIsRefusedAboveTwentyCanes() {
		// Seven columns by three rows: 14 sugar canes at z=-1 and z=0 plus 7 bamboo at z=1 make
		// 21, one over the limit of 20.
		for (int x = -3; x <= 3; x++) {
			for (int z = -1; z <= 1; z++) {
				run("setblock " + (z == 1 ? "BAMBOO " : "SUGAR_CANE ") + x + " 64 " + z);
			}
		}
		assertEquals("growth refused", run("grow 0 64 0"));
		// Removing one bamboo leaves 20, and at 20 growth is allowed.
		run("setblock AIR 3 64 1");
		assertEquals("grew SUGAR_CANE", run("grow 0 64 0"));
	}

	@Test
	void farMobsDespawnAfterTheCheckInterval() {
		// Seen from admin at the origin, the zombies are about 57 and 141 blocks away and the cow
		// about 141.
		run("spawn ZOMBIE 40 64 40");
		run("spawn ZOMBIE 100 64 100");
		run("spawn COW 100 64 -100");
		ticks(599);
		assertEquals("COW PLAYER ZOMBIE ZOMBIE", left());
		ticks(1);
		// At tick 600, and not before, only the far zombie goes; the cow stays because cows are
		// not removed when far away.
		assertEquals("COW PLAYER ZOMBIE", left());
	}
}
