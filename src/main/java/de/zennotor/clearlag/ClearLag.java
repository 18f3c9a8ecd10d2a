/*
 * Bukkit plugin that removes dropped items, projectiles and distant mobs, caps armor stands, item
 * frames, mob spawns and sugar cane or bamboo growth, throttles redstone changes and reports
 * server load. onEnable loads the config, which starts or stops the auto-clear and mob-despawn
 * tasks, then builds the count maps and history lists and starts a once-per-second sampler. Chunk
 * load, unload, spawn, death and break handlers keep the per-chunk and global armor stand and item
 * frame counts in step, and the spawn limiter reads them. The sampler fills the history lists that
 * /clearlag performance averages, and the one /clearlag command dispatches to the clear, kill,
 * scan, reload and metrics methods.
 */
package de.zennotor.clearlag;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as command executor, tab completer and event listener, so this one instance
 * holds every config field, counter map and task handle.
 */
public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

	private ClearLag plugin;
	private BukkitTask clearTask; 
	private long lastClearTime = 0; 

	// --- Auto-Clear Configuration ---
	private boolean autoClearEnabled;
	private int autoClearInterval; // In seconds
	private boolean clearItems;
	private boolean clearEntities; // General entities
	/**
	 * Matched exactly and case-sensitively against EntityType names such as ARROW; a listed
	 * projectile type survives every clear.
	 */
	private List<String> excludedEntities;
	/**
	 * Matched exactly and case-sensitively against the Material name of the dropped stack, for
	 * example DIAMOND.
	 */
	private List<String> excludedItems; // Items to exclude from auto-clear
	
	// --- Optimization Settings ---
	private boolean redstoneOptimizationEnabled;
	private boolean armorStandLimitEnabled;
	private int armorStandChunkLimit;
	/**
	 * Compared with globalEntityCounts, which covers the chunks counted since they loaded rather
	 * than the whole world.
	 */
	private int armorStandGlobalLimit;
	private boolean itemFrameLimitEnabled;
	private int itemFrameChunkLimit;
	private int itemFrameGlobalLimit;
	private boolean mobSpawnLimitEnabled;
	/**
	 * Compared with the count from countMobsInArea's 2x2 chunk window; reaching the limit blocks
	 * the next spawn of that class.
	 */
	private int hostileMobLimitPer4Chunks;
	private int passiveMobLimitPer4Chunks;
	private boolean hopperOptimizationEnabled;
	/**
	 * Gates onBlockGrow only; the scan radius of 3 and the threshold of 20 used there are fixed in
	 * code.
	 */
	private boolean farmLimiterEnabled; 
	private boolean mobAIOptimizationEnabled;
	/**
	 * Squared once in startMobAIOptimizationTask and compared with squared player distances.
	 */
	private double mobDespawnDistance; // Distance to despawn mobs if no player is nearby
	private int mobAICheckInterval; // How often to check mob AI for optimization (in seconds)
	private boolean performanceWarningsEnabled;
	private boolean chunkUnloadingOptimizationEnabled;

	private boolean debugModeEnabled;

	// Tracks entity counts per chunk and globally
	private Map<Chunk, Map<EntityType, Integer>> chunkEntityCounts;
	/**
	 * Kept equal to the sum of all per-chunk maps: every change to a chunk's count is applied here
	 * too, and removeChunkCounts subtracts a chunk's whole share when it unloads.
	 */
	private Map<EntityType, Integer> globalEntityCounts;

	// Performance metrics history
	private List<Double> tpsHistory;
	private List<Double> msptHistory;
	/**
	 * Process CPU percentage per sample, or -1 when getProcessCpuLoad could not read it.
	 */
	private List<Double> cpuHistory;
	/**
	 * Used heap in whole MB (total minus free), not the maximum heap size.
	 */
	private List<Long> ramHistory;
	private final int HISTORY_SIZE = 600; // Store last 10 minutes (1 sample per second)

	// Redstone optimization
	private final Map<Location, Long> lastRedstoneUpdate = new java.util.concurrent.ConcurrentHashMap<>();
	private final long REDSTONE_COOLDOWN_MS = 50; // 1 tick
	
	// Mob AI Optimization
	private final Map<UUID, Long> mobLastPlayerCheck = new java.util.concurrent.ConcurrentHashMap<>();

	private BukkitTask mobAITask; // Task for mob AI optimization

	@Override
	public void onEnable() {
		plugin = this; 
		// saveDefaultConfig writes the bundled config.yml only when none exists, so loadConfig
		// reads the server's own file afterwards.
		saveDefaultConfig(); 
		// loadConfig already starts the auto-clear and mob-despawn tasks when enabled; the start
		// calls below cancel and replace them, so each runs once. It also lowers the logger to
		// WARNING unless debug-mode is set, so the info lines later in this method show only in
		// debug mode.
		loadConfig(); 
		getCommand("clearlag").setExecutor(this);
		getCommand("clearlag").setTabCompleter(this);
		Bukkit.getPluginManager().registerEvents(this, this); 

		// Initialize entity tracking
		chunkEntityCounts = new java.util.concurrent.ConcurrentHashMap<>();
		globalEntityCounts = new java.util.concurrent.ConcurrentHashMap<>();
		// Seeding the two limited types with 0 gives each a stored global value before any chunk
		// has been counted.
		for (EntityType type : Arrays.asList(EntityType.ARMOR_STAND, EntityType.ITEM_FRAME)) { 
			globalEntityCounts.put(type, 0);
		}

		// Initialize performance metrics history
		tpsHistory = new ArrayList<>();
		msptHistory = new ArrayList<>();
		cpuHistory = new ArrayList<>();
		ramHistory = new ArrayList<>();

		if (autoClearEnabled) {
			startAutoClearTask();
			getLogger().info("Auto-Clear is enabled and starts every " + autoClearInterval + " seconds.");
		}
		// Started after the history lists exist, since its first run has a delay of 0 and appends
		// to them. Its handle is not kept, so reload does not restart it.
		startPerformanceMonitoringTask(); // Start performance monitoring
		if (mobAIOptimizationEnabled) {
			startMobAIOptimizationTask(); // Start mob AI optimization task
			getLogger().info("Mob AI Optimization is enabled.");
		}
		getLogger().info("ClearLag has been successfully enabled!");
	}

	@Override
	public void onDisable() {
		if (clearTask != null) {
			clearTask.cancel(); // Stop auto-clear task
		}
		if (mobAITask != null) {
			mobAITask.cancel(); // Stop mob AI optimization task
		}
		getLogger().info("ClearLag has been disabled!");
	}

	public void loadConfig() {
		// reloadConfig rereads config.yml from disk, so this one method serves both startup and
		// /clearlag reload.
		reloadConfig(); 
		// Auto-Clear configuration
		autoClearEnabled = getConfig().getBoolean("auto-clear.enabled", true);
		// Each getter's second argument is the value used when the key is absent, here 300
		// seconds.
		autoClearInterval = getConfig().getInt("auto-clear.interval-seconds", 300);
		clearItems = getConfig().getBoolean("auto-clear.clear-items", true);
		clearEntities = getConfig().getBoolean("auto-clear.clear-entities", true);
		// getStringList yields an empty list when the key is missing, so nothing is excluded then.
		excludedEntities = getConfig().getStringList("auto-clear.excluded-entities");
		excludedItems = getConfig().getStringList("auto-clear.excluded-items"); 

		// Optimization settings
		redstoneOptimizationEnabled = getConfig().getBoolean("optimizations.redstone.enabled", true);
		
		armorStandLimitEnabled = getConfig().getBoolean("optimizations.item-frame-armor-stand-limiter.armor-stand.enabled", true);
		armorStandChunkLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.armor-stand.chunk-limit", 10);
		armorStandGlobalLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.armor-stand.global-limit", 100);
		
		itemFrameLimitEnabled = getConfig().getBoolean("optimizations.item-frame-armor-stand-limiter.item-frame.enabled", true);
		itemFrameChunkLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.item-frame.chunk-limit", 10);
		itemFrameGlobalLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.item-frame.global-limit", 100);

		mobSpawnLimitEnabled = getConfig().getBoolean("optimizations.mob-spawn-limiter.enabled", true);
		hostileMobLimitPer4Chunks = getConfig().getInt("optimizations.mob-spawn-limiter.hostile-limit-per-4-chunks", 30);
		passiveMobLimitPer4Chunks = getConfig().getInt("optimizations.mob-spawn-limiter.passive-limit-per-4-chunks", 20);
		
		hopperOptimizationEnabled = getConfig().getBoolean("optimizations.hopper-optimization.enabled", true);
		farmLimiterEnabled = getConfig().getBoolean("optimizations.farm-limiter.enabled", true); 
		
		mobAIOptimizationEnabled = getConfig().getBoolean("optimizations.ai-optimization.enabled", true);
		mobDespawnDistance = getConfig().getDouble("optimizations.ai-optimization.despawn-distance-blocks", 64.0);
		mobAICheckInterval = getConfig().getInt("optimizations.ai-optimization.check-interval-seconds", 30);
		
		performanceWarningsEnabled = getConfig().getBoolean("optimizations.performance-warnings.enabled", true);
		
		chunkUnloadingOptimizationEnabled = getConfig().getBoolean("optimizations.chunk-unloading-optimization.enabled", true);

		debugModeEnabled = getConfig().getBoolean("debug-mode", false);
		// At WARNING level, info messages, including debugLog output and the enable and reload
		// notices, are dropped, while the performance warnings still reach the log.
		if (debugModeEnabled) {
			getLogger().setLevel(java.util.logging.Level.INFO);
		} else {
			getLogger().setLevel(java.util.logging.Level.WARNING);
		}

		// Restart or stop the auto-clear task
		if (autoClearEnabled) {
			// Restarting makes a reload pick up a changed interval; the countdown begins again
			// from the full interval.
			startAutoClearTask();
		} else if (clearTask != null) {
			clearTask.cancel();
			clearTask = null;
		}

		// Restart or stop the mob AI optimization task
		if (mobAIOptimizationEnabled) {
			// The runnable captures the despawn distance and interval when it is built, so changed
			// values take effect only through this restart.
			startMobAIOptimizationTask();
		} else if (mobAITask != null) {
			mobAITask.cancel();
			mobAITask = null;
		}

		getLogger().info("ClearLag configuration reloaded.");
	}

	// --- Auto-Clear Logic ---
	private void startAutoClearTask() {
		if (clearTask != null) {
			clearTask.cancel();
		}
		// The timer runs every 20 ticks after a 20-tick delay, so the countdown moves one step per
		// tick-second.
		clearTask = new BukkitRunnable() {
			// Captured when the task is created; each run decrements it once, except the run that
			// clears.
			int countdown = autoClearInterval;

			public void run() {
				// With an interval of 300, runs announce at 300, 60, 30, 10 and 5; the clear
				// happens on the run where countdown is 0, and the counter resets without
				// decrementing, so each cycle spans 301 runs. An interval of 0 or less clears on
				// every run.
				if (countdown <= 0) {
					performClear("auto");
					lastClearTime = System.currentTimeMillis();
					countdown = autoClearInterval;
					return;
				} else {
					// The first test announces the full interval at the start of each cycle; when
					// the interval is itself 60, 30, 10 or 5 the message still prints once.
					if (countdown == autoClearInterval || countdown == 60 || countdown == 30 || countdown == 10 || countdown == 5) {
						Bukkit.broadcastMessage(ChatColor.GOLD + "[ClearLag] Items and entities will be cleared in " + ChatColor.RED + countdown + ChatColor.GOLD + " seconds!");
					}
				}
				countdown--;
			}
		}.runTaskTimer(this, 20L, 20L); // Start after 20 ticks (1 second)
	}

	/**
	 * Modes all and auto honour the clear-items and clear-entities switches, while items and
	 * entity ignore them. Any other mode string removes nothing and still broadcasts a count of 0.
	 */
	public int performClear(String type) {
		int removedCount = 0;
		for (World world : Bukkit.getWorlds()) {
			for (Entity entity : world.getEntities()) {
				if (type.equals("all") || type.equals("auto")) {
					// When clear-items is off, an Item falls to the else-if, whose not-an-Item
					// test then fails, so dropped items stay.
					if (clearItems && entity instanceof Item) {
						if (!isItemExcluded((Item) entity)) {
							entity.remove();
							removedCount++;
						}
					} else if (clearEntities && !(entity instanceof Item) && !isEntityExcluded(entity)) {
						entity.remove();
						removedCount++;
					}
				} else if (type.equals("items") && entity instanceof Item) {
					if (!isItemExcluded((Item) entity)) {
						entity.remove();
						removedCount++;
					}
				} else if (type.equals("entity") && !(entity instanceof Item) && !isEntityExcluded(entity)) {
					entity.remove();
					removedCount++;
				}
			}
		}
		// Broadcast for every mode, which is why the clear, entity and items commands send no
		// reply of their own.
		Bukkit.broadcastMessage(ChatColor.GREEN + "[ClearLag] " + removedCount + " entities have been removed!");
		return removedCount;
	}

	private boolean isItemExcluded(Item item) {
		// A missing stack or type counts as not excluded, so such an item is removed.
		if (item.getItemStack() == null || item.getItemStack().getType() == null) return false;
		return excludedItems.contains(item.getItemStack().getType().name());
	}

	private boolean isEntityExcluded(Entity entity) {
		// Only projectiles (arrows, fireballs) are cleared as entities, so players, mobs, pets,
		// armor stands, item frames and paintings always stay.
		return !(entity instanceof Projectile) || excludedEntities.contains(entity.getType().name());
	}

	/**
	 * Uses remove(), so no death event fires and nothing drops. Mode all removes every remaining
	 * living entity, including villagers, named and tamed mobs; evil and good split by isHostile;
	 * any other string removes nothing and returns 0.
	 */
	public int killMobs(String mobType) {
		int killedCount = 0;
		for (World world : Bukkit.getWorlds()) {
			for (LivingEntity entity : world.getLivingEntities()) {
				// Armor stands are living entities in Bukkit, so they need this explicit skip to
				// survive every mode.
				if (entity.getType() == EntityType.PLAYER || entity.getType() == EntityType.ARMOR_STAND || entity.getType() == EntityType.ITEM_FRAME) continue; 

				boolean isHostile = isHostile(entity.getType());

				if (mobType.equals("all")) {
					entity.remove();
					killedCount++;
				} else if (mobType.equals("evil") && isHostile) {
					entity.remove();
					killedCount++;
				} else if (mobType.equals("good") && !isHostile) {
					entity.remove();
					killedCount++;
				}
			}
		}
		return killedCount;
	}

	/**
	 * Every type not listed, for example COW or VILLAGER, counts as not hostile for killMobs, the
	 * spawn limiter and countMobsInArea.
	 */
	private boolean isHostile(EntityType type) {
		switch (type) {
			case ZOMBIE:
			case SKELETON:
			case CREEPER:
			case SPIDER:
			case ENDERMAN:
			case WITCH:
			case BLAZE:
			case GHAST:
			case MAGMA_CUBE:
			case SLIME:
			case PHANTOM:
			case ENDER_DRAGON:
			case WITHER:
			case ELDER_GUARDIAN:
			case GUARDIAN:
			case STRAY:
			case HUSK:
			case DROWNED:
			case ZOMBIFIED_PIGLIN:
			case PIGLIN_BRUTE:
			case HOGLIN:
			case ZOGLIN:
			case RAVAGER:
			case PILLAGER:
			case EVOKER:
			case VINDICATOR:
			case SHULKER:
			case WITHER_SKELETON:
				return true;
			default:
				return false;
		}
	}

	// --- Optimization Getters ---
	public boolean isArmorStandLimitEnabled() {
		return armorStandLimitEnabled;
	}

	public int getArmorStandChunkLimit() {
		return armorStandChunkLimit;
	}

	public int getArmorStandGlobalLimit() {
		return armorStandGlobalLimit;
	}

	public boolean isItemFrameLimitEnabled() {
		return itemFrameLimitEnabled;
	}

	public int getItemFrameChunkLimit() {
		return itemFrameChunkLimit;
	}

	public int getItemFrameGlobalLimit() {
		return itemFrameGlobalLimit;
	}

	// --- Entity Counting Methods ---
	public void incrementEntityCount(Chunk chunk, EntityType type) {
		// computeIfAbsent creates a chunk's map on first use, so a spawn is counted even in a
		// chunk never scanned; that map's presence then makes initializeChunkCounts skip the
		// chunk.
		chunkEntityCounts.computeIfAbsent(chunk, k -> new java.util.concurrent.ConcurrentHashMap<>()).merge(type, 1, Integer::sum);
		globalEntityCounts.merge(type, 1, Integer::sum);
		debugLog("Incremented " + type.name() + " in chunk " + chunk.getX() + "," + chunk.getZ() + ". Chunk count: " + getChunkEntityCount(chunk, type) + ", Global count: " + getGlobalEntityCount(type));
	}

	public void decrementEntityCount(Chunk chunk, EntityType type) {
		// merge stores the result even when it reaches 0, so the entry stays at 0 rather than
		// disappearing.
		chunkEntityCounts.computeIfAbsent(chunk, k -> new java.util.concurrent.ConcurrentHashMap<>()).merge(type, -1, Integer::sum);
		globalEntityCounts.merge(type, -1, Integer::sum);
		debugLog("Decremented " + type.name() + " in chunk " + chunk.getX() + "," + chunk.getZ() + ". Chunk count: " + getChunkEntityCount(chunk, type) + ", Global count: " + getGlobalEntityCount(type));
	}

	public int getChunkEntityCount(Chunk chunk, EntityType type) {
		// An unknown chunk falls back to a throwaway empty map, giving 0.
		return chunkEntityCounts.getOrDefault(chunk, new HashMap<>()).getOrDefault(type, 0);
	}

	public int getGlobalEntityCount(EntityType type) {
		return globalEntityCounts.getOrDefault(type, 0);
	}

	// Initialize counts for existing entities in loaded chunks
	public void initializeChunkCounts(Chunk chunk) {
		// The guard keeps a chunk's entities from being added to the global totals twice while its
		// counts are still held. Example: a chunk loading with 3 armor stands and 1 item frame
		// adds 3 and 1 globally, and removeChunkCounts later subtracts the same values.
		if (!chunkEntityCounts.containsKey(chunk)) {
			Map<EntityType, Integer> counts = new java.util.concurrent.ConcurrentHashMap<>();
			for (Entity entity : chunk.getEntities()) {
				// Only the two limited types are counted; other entities in the chunk are ignored.
				if (entity instanceof ArmorStand) {
					counts.merge(EntityType.ARMOR_STAND, 1, Integer::sum);
					globalEntityCounts.merge(EntityType.ARMOR_STAND, 1, Integer::sum);
				} else if (entity instanceof ItemFrame) {
					counts.merge(EntityType.ITEM_FRAME, 1, Integer::sum);
					globalEntityCounts.merge(EntityType.ITEM_FRAME, 1, Integer::sum);
				}
			}
			chunkEntityCounts.put(chunk, counts);
			debugLog("Initialized counts for chunk " + chunk.getX() + "," + chunk.getZ());
		}
	}

	// Remove counts when a chunk is unloaded
	public void removeChunkCounts(Chunk chunk) {
		// remove hands back the chunk's map, so its current counts, including spawns and deaths
		// applied since loading, come off the global totals.
		Map<EntityType, Integer> counts = chunkEntityCounts.remove(chunk);
		if (counts != null) {
			for (Map.Entry<EntityType, Integer> entry : counts.entrySet()) {
				globalEntityCounts.merge(entry.getKey(), -entry.getValue(), Integer::sum);
			}
			debugLog("Removed counts for chunk " + chunk.getX() + "," + chunk.getZ());
		}
	}

	// --- Optimization Getters for other systems ---
	public boolean isRedstoneOptimizationEnabled() {
		return redstoneOptimizationEnabled;
	}

	public boolean isMobSpawnLimitEnabled() {
		return mobSpawnLimitEnabled;
	}

	public int getHostileMobLimitPer4Chunks() {
		return hostileMobLimitPer4Chunks;
	}

	public int getPassiveMobLimitPer4Chunks() {
		return passiveMobLimitPer4Chunks;
	}

	public boolean isHopperOptimizationEnabled() {
		return hopperOptimizationEnabled;
	}

	public boolean isFarmLimiterEnabled() {
		return farmLimiterEnabled;
	}

	public boolean isMobAIOptimizationEnabled() {
		return mobAIOptimizationEnabled;
	}

	// --- Performance Monitoring ---
	private double[] getSpigotTPS() {
		try {
			// Reflection reaches the underlying server through the Bukkit server's own getServer
			// method and reads its public recentTps array; getField finds public fields only.
			Object minecraftServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
			java.lang.reflect.Field recentTpsField = minecraftServer.getClass().getField("recentTps");
			recentTpsField.setAccessible(true);
			return (double[]) recentTpsField.get(minecraftServer);
		} catch (Exception e) {
			// Second attempt with a field named tps, for servers that expose the array under that
			// name.
			try {
				Object minecraftServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
				java.lang.reflect.Field tpsField = minecraftServer.getClass().getField("tps");
				tpsField.setAccessible(true);
				return (double[]) tpsField.get(minecraftServer);
			} catch (Exception fallbackException) {
				getLogger().log(java.util.logging.Level.WARNING, "Could not retrieve TPS via reflection. Falling back to default values. Errors: " + e.getMessage() + ", " + fallbackException.getMessage());
				// Callers read indexes 0 to 2, so the fallback has three entries; 20.0 reports
				// full speed and keeps the low-TPS warning silent.
				return new double[]{20.0, 20.0, 20.0};
			}
		}
	}

	private void startPerformanceMonitoringTask() {
		// Runs on the server thread every 20 ticks, one sample per second at full speed; at lower
		// TPS samples lie further apart in real time and 600 of them cover more than ten minutes.
		new BukkitRunnable() {
			@Override
			public void run() {
				double[] tpsArray = getSpigotTPS();
				double tps = tpsArray[0];
				tpsHistory.add(tps);

				// MSPT estimated from TPS
				double mspt = 50.0 / tps;
				msptHistory.add(mspt);

				double cpuLoad = getProcessCpuLoad();
				cpuHistory.add(cpuLoad);

				// Dividing by 1024*1024 with integer division floors each value to whole MB before
				// the subtraction.
				long totalMemory = Runtime.getRuntime().totalMemory() / (1024 * 1024);
				long freeMemory = Runtime.getRuntime().freeMemory() / (1024 * 1024);
				long usedMemory = totalMemory - freeMemory;
				ramHistory.add(usedMemory);

				// Keep history size capped
				if (tpsHistory.size() > HISTORY_SIZE) tpsHistory.remove(0);
				if (msptHistory.size() > HISTORY_SIZE) msptHistory.remove(0);
				if (cpuHistory.size() > HISTORY_SIZE) cpuHistory.remove(0);
				if (ramHistory.size() > HISTORY_SIZE) ramHistory.remove(0);

				// Called with each fresh sample, so a condition that persists logs a warning on
				// every run.
				checkPerformanceWarnings(tps, mspt, cpuLoad, usedMemory);

			}
		}.runTaskTimer(this, 0L, 20L); // Every second
	}

	private double getProcessCpuLoad() {
		OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		try {
			// The method is looked up on the com.sun.management interface and invoked on the
			// platform bean; if that class is absent or the bean doesn't implement it, the
			// exception path returns -1.
			Method method = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuLoad");
			method.setAccessible(true);
			Object value = method.invoke(osBean);
			if (value instanceof Double) {
				// The value is a fraction of one, so 0.35 becomes 35.0.
				return (Double) value * 100.0; // Convert to percentage
			}
		} catch (Exception e) {
			debugLog("Could not get process CPU load: " + e.getMessage());
		}
		return -1; // Indicate error or not available
	}

	/**
	 * Averages the newest minutes*60 samples, or all of them if fewer exist: with 90 samples,
	 * minutes=1 uses indexes 30 to 89 and minutes=5 uses all 90. An empty list gives 0.
	 */
	private double getAverage(List<Double> history, int minutes) {
		int count = Math.min(history.size(), minutes * 60);
		if (count == 0) return 0;
		double sum = 0;
		for (int i = history.size() - count; i < history.size(); i++) {
			sum += history.get(i);
		}
		return sum / count;
	}

	/**
	 * Same window as getAverage, but the long sum is divided with integer division, so 1001 over 2
	 * samples gives 500.
	 */
	private long getAverageLong(List<Long> history, int minutes) {
		int count = Math.min(history.size(), minutes * 60);
		if (count == 0) return 0;
		long sum = 0;
		for (int i = history.size() - count; i < history.size(); i++) {
			sum += history.get(i);
		}
		return sum / count;
	}

	public String getPerformanceMetrics() {
		StringBuilder sb = new StringBuilder();
		sb.append(ChatColor.GOLD).append("--- Server Performance ---").append("\n");

		// TPS and MSPT come straight from the server's array, while CPU and RAM are averaged from
		// the sampled history.
		double[] tpsArray = getSpigotTPS();
		double tps1 = tpsArray[0];
		double tps5 = tpsArray[1];
		double tps10 = tpsArray[2];
		sb.append(ChatColor.AQUA).append("TPS (1/5/10 min): ")
			.append(String.format("%.2f", tps1)).append(" / ")
			.append(String.format("%.2f", tps5)).append(" / ")
			.append(String.format("%.2f", tps10)).append("\n");

		// Milliseconds per tick from TPS: 20.0 gives 50.00 and 10.0 gives 100.00.
		double mspt1 = 1000.0 / tps1;
		double mspt5 = 1000.0 / tps5;
		double mspt10 = 1000.0 / tps10;
		sb.append(ChatColor.AQUA).append("MSPT (1/5/10 min): ")
			.append(String.format("%.2f", mspt1)).append(" / ")
			.append(String.format("%.2f", mspt5)).append(" / ")
			.append(String.format("%.2f", mspt10)).append("\n");

		double avgCpu1 = getAverage(cpuHistory, 1);
		double avgCpu5 = getAverage(cpuHistory, 5);
		double avgCpu10 = getAverage(cpuHistory, 10);
		sb.append(ChatColor.AQUA).append("CPU Usage (1/5/10 min): ");
		// Prints N/A only when the one-minute average equals -1, as it does when every sample in
		// that minute came from the -1 fallback; an empty history averages 0 and prints 0.00%.
		if (avgCpu1 != -1) {
			sb.append(String.format("%.2f%%", avgCpu1)).append(" / ")
				.append(String.format("%.2f%%", avgCpu5)).append(" / ")
				.append(String.format("%.2f%%", avgCpu10)).append("\n");
		} else {
			sb.append("N/A\n");
		}

		long avgRam1 = getAverageLong(ramHistory, 1);
		long avgRam5 = getAverageLong(ramHistory, 5);
		long avgRam10 = getAverageLong(ramHistory, 10);
		sb.append(ChatColor.AQUA).append("RAM Usage (1/5/10 min): ")
			.append(avgRam1).append("MB / ")
			.append(avgRam5).append("MB / ")
			.append(avgRam10).append("MB\n");

		sb.append(ChatColor.GOLD).append("--------------------------");
		return sb.toString();
	}

	private void checkPerformanceWarnings(double tps, double mspt, double cpuLoad, long ramUsage) {
		if (!performanceWarningsEnabled) return;

		if (tps < 18.0) {
			getLogger().warning("WARNING: Server TPS is low: " + String.format("%.2f", tps));
		}
		if (mspt > 40.0) {
			getLogger().warning("WARNING: Server MSPT is high: " + String.format("%.2f", mspt) + "ms");
		}
		if (cpuLoad > 80.0 && cpuLoad != -1) {
			getLogger().warning("WARNING: High CPU usage: " + String.format("%.2f%%", cpuLoad));
		}
		// Example: with a 4096 MB maximum heap the threshold is 3686.4, so 3687 MB or more warns.
		if (ramUsage > (Runtime.getRuntime().maxMemory() / (1024 * 1024)) * 0.9) { // 90% of max RAM
			getLogger().warning("WARNING: High RAM usage: " + ramUsage + "MB");
		}
	}

	// --- Chunk Unloading Optimization ---
	public boolean isChunkUnloadingOptimizationEnabled() {
		return chunkUnloadingOptimizationEnabled;
	}

	// --- Debugging ---
	public void debugLog(String message) {
		// Logged at info level, which the level set in loadConfig lets through only in debug mode,
		// matching this flag.
		if (debugModeEnabled) {
			getLogger().info("[DEBUG] " + message);
		}
	}

	// --- Scan Chunks ---
	public String scanChunks() {
		// Read-only survey: counts every entity in every loaded chunk of every world, tallies them
		// per type and counts dropped items separately; nothing is removed.
		StringBuilder sb = new StringBuilder();
		sb.append(ChatColor.GOLD).append("--- Chunk Scan Results ---").append("\n");

		int totalEntities = 0;
		int totalItems = 0;
		int totalLoadedChunks = 0;
		Map<EntityType, Integer> entityTypeCounts = new HashMap<>();

		for (World world : Bukkit.getWorlds()) {
			sb.append(ChatColor.YELLOW).append("World: ").append(world.getName()).append("\n");
			int worldLoadedChunks = world.getLoadedChunks().length;
			totalLoadedChunks += worldLoadedChunks;
			sb.append(ChatColor.GRAY).append("  Loaded Chunks: ").append(worldLoadedChunks).append("\n");

			for (Chunk chunk : world.getLoadedChunks()) {
				for (Entity entity : chunk.getEntities()) {
					totalEntities++;
					if (entity instanceof Item) {
						totalItems++;
					}
					entityTypeCounts.merge(entity.getType(), 1, Integer::sum);
				}
			}
		}
		sb.append(ChatColor.AQUA).append("Total Loaded Chunks: ").append(totalLoadedChunks).append("\n");
		sb.append(ChatColor.AQUA).append("Total Entities: ").append(totalEntities).append("\n");
		sb.append(ChatColor.AQUA).append("Total Items: ").append(totalItems).append("\n");
		sb.append(ChatColor.AQUA).append("Entities by Type:").append("\n");
		// Types are listed by descending count, so the most numerous type comes first.
		entityTypeCounts.entrySet().stream()
			.sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
			.forEach(entry -> sb.append(ChatColor.GRAY).append("  - ").append(entry.getKey().name()).append(": ").append(entry.getValue()).append("\n"));

		sb.append(ChatColor.GOLD).append("-----------------------------");
		return sb.toString();
	}

	// --- Command Handling ---
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Console and command blocks are refused, so every branch below may treat the sender as a
		// Player.
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This command can only be executed by players.");
			return true;
		}

		Player player = (Player) sender;
		// clearlag.admin is needed for anything, help included; each subcommand then checks its
		// own node as well, so a player needs both.
		if (!player.hasPermission("clearlag.admin")) {
			player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
			return true;
		}

		if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
			sendHelpMessage(player);
			return true;
		}

		// Lower-casing makes subcommands case-insensitive; an unknown one falls through to the
		// help text.
		switch (args[0].toLowerCase()) {
			case "clear":
				if (!player.hasPermission("clearlag.clear")) {
					player.sendMessage(ChatColor.RED + "You do not have permission for this command.");
					return true;
				}
				performClear("all");
				break;
			case "entity":
				if (!player.hasPermission("clearlag.entity")) {
					player.sendMessage(ChatColor.RED + "You do not have permission for this command.");
					return true;
				}
				performClear("entity");
				break;
			case "items":
				if (!player.hasPermission("clearlag.items")) {
					player.sendMessage(ChatColor.RED + "You do not have permission for this command.");
					return true;
				}
				performClear("items");
				break;
			case "reload":
				if (!player.hasPermission("clearlag.reload")) {
					player.sendMessage(ChatColor.RED + "You do not have permission for this command.");
					return true;
				}
				loadConfig();
				player.sendMessage(ChatColor.GREEN + "[ClearLag] Configuration reloaded!");
				break;
			case "performance":
				if (!player.hasPermission("clearlag.performance")) {
					player.sendMessage(ChatColor.RED + "You do not have permission for this command.");
					return true;
				}
				player.sendMessage(getPerformanceMetrics());
				break;
			case "mobkill":
				if (!player.hasPermission("clearlag.mobkill")) {
					player.sendMessage(ChatColor.RED + "You do not have permission for this command.");
					return true;
				}
				if (args.length < 2) {
					player.sendMessage(ChatColor.RED + "Usage: /clearlag mobkill <all|evil|good>");
					return true;
				}
				// Any value other than all, evil or good kills nothing, and the reply reports 0.
				String mobType = args[1].toLowerCase();
				int killed = killMobs(mobType);
				player.sendMessage(ChatColor.GREEN + "[ClearLag] " + killed + " mobs of type '" + mobType + "' were killed.");
				break;
			case "scan":
				if (!player.hasPermission("clearlag.scan")) {
					player.sendMessage(ChatColor.RED + "You do not have permission for this command.");
					return true;
				}
				player.sendMessage(scanChunks());
				break;
			default:
				sendHelpMessage(player);
				break;
		}
		// Returning true on every path keeps Bukkit from printing the command's usage text.
		return true;
	}

	private void sendHelpMessage(Player player) {
		player.sendMessage(ChatColor.GOLD + "--- ClearLag Help ---");
		player.sendMessage(ChatColor.YELLOW + "/clearlag clear " + ChatColor.GRAY + "- Clears all items and entities.");
		player.sendMessage(ChatColor.YELLOW + "/clearlag entity " + ChatColor.GRAY + "- Clears all non-item entities (arrows, fireballs, etc.).");
		player.sendMessage(ChatColor.YELLOW + "/clearlag items " + ChatColor.GRAY + "- Clears only items.");
		player.sendMessage(ChatColor.YELLOW + "/clearlag reload " + ChatColor.GRAY + "- Reloads the plugin configuration.");
		player.sendMessage(ChatColor.YELLOW + "/clearlag performance " + ChatColor.GRAY + "- Displays server performance statistics.");
		player.sendMessage(ChatColor.YELLOW + "/clearlag mobkill <all|evil|good> " + ChatColor.GRAY + "- Kills mobs (all, evil, good).");
		player.sendMessage(ChatColor.YELLOW + "/clearlag scan " + ChatColor.GRAY + "- Scans loaded chunks and entities for lag analysis.");
		player.sendMessage(ChatColor.YELLOW + "/clearlag help " + ChatColor.GRAY + "- Displays this help message.");
		player.sendMessage(ChatColor.GOLD + "---------------------");
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		if (!(sender instanceof Player)) {
			// null lets Bukkit fall back to its default completion of online player names.
			return null;
		}

		List<String> completions = new ArrayList<>();
		if (args.length == 1) {
			List<String> subcommands = Arrays.asList("clear", "entity", "items", "reload", "performance", "mobkill", "scan", "help");
			for (String sub : subcommands) {
				// Case-insensitive prefix match: RE offers reload, and an empty argument offers
				// all eight subcommands.
				if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
					completions.add(sub);
				}
			}
			return completions;
		} else if (args.length == 2 && args[0].equalsIgnoreCase("mobkill")) {
			List<String> mobkillOptions = Arrays.asList("all", "evil", "good");
			for (String option : mobkillOptions) {
				if (option.toLowerCase().startsWith(args[1].toLowerCase())) {
					completions.add(option);
				}
			}
			return completions;
		}
		// Any other argument position gets an empty list, so no suggestions appear.
		return completions;
	}

	// --- Event Handlers ---

	// Handles chunk loading to initialize entity counts
	@EventHandler(priority = EventPriority.MONITOR)
	public void onChunkLoad(ChunkLoadEvent event) {
		initializeChunkCounts(event.getChunk());
	}

	// Handles chunk unloading to clean up entity counts
	@EventHandler(priority = EventPriority.MONITOR)
	public void onChunkUnload(ChunkUnloadEvent event) {
		removeChunkCounts(event.getChunk());
	}

	// Item Frame & Armor Stand Limiter
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onEntitySpawn(EntitySpawnEvent event) {
		EntityType type = event.getEntityType();
		Chunk chunk = event.getLocation().getChunk();

		if (isArmorStandLimitEnabled() && type == EntityType.ARMOR_STAND) {
			int chunkCount = getChunkEntityCount(chunk, type);
			int globalCount = getGlobalEntityCount(type);

			// The counts exclude this spawn, so with a chunk limit of 10 it is allowed while 9 are
			// counted and cancelled at 10; either the chunk or the global limit alone is enough to
			// cancel.
			if (chunkCount >= getArmorStandChunkLimit() || globalCount >= getArmorStandGlobalLimit()) {
				event.setCancelled(true);
				debugLog("Armor Stand spawn cancelled. Chunk: " + chunkCount + "/" + getArmorStandChunkLimit() + ", Global: " + globalCount + "/" + getArmorStandGlobalLimit());
				// Drop the item instead
				event.getLocation().getWorld().dropItemNaturally(event.getLocation(), new ItemStack(Material.ARMOR_STAND));
				sendLimitReachedMessage(event.getLocation(), "Armor Stand");
				// Returning skips the increment, so a cancelled spawn is never counted.
				return;
			}
			incrementEntityCount(chunk, type);
		}

		if (isItemFrameLimitEnabled() && type == EntityType.ITEM_FRAME) {
			int chunkCount = getChunkEntityCount(chunk, type);
			int globalCount = getGlobalEntityCount(type);

			// Same rule as for armor stands, with the item-frame limits and an item frame dropped
			// in place of the entity.
			if (chunkCount >= getItemFrameChunkLimit() || globalCount >= getItemFrameGlobalLimit()) {
				event.setCancelled(true);
				debugLog("Item Frame spawn cancelled. Chunk: " + chunkCount + "/" + getItemFrameChunkLimit() + ", Global: " + globalCount + "/" + getItemFrameGlobalLimit());
				// Drop the item instead
				event.getLocation().getWorld().dropItemNaturally(event.getLocation(), new ItemStack(Material.ITEM_FRAME));
				sendLimitReachedMessage(event.getLocation(), "Item Frame");
				return;
			}
			incrementEntityCount(chunk, type);
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntityDeath(EntityDeathEvent event) {
		EntityType type = event.getEntityType();
		// Decrements only while the matching limiter is enabled, the same condition under which
		// onEntitySpawn increments.
		Chunk chunk = event.getEntity().getLocation().getChunk();

		if (type == EntityType.ARMOR_STAND && isArmorStandLimitEnabled()) {
			decrementEntityCount(chunk, type);
		} else if (type == EntityType.ITEM_FRAME && isItemFrameLimitEnabled()) {
			decrementEntityCount(chunk, type);
		}
	}

	// Item frames do not die but break, so their count is lowered when one breaks.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onHangingBreak(org.bukkit.event.hanging.HangingBreakEvent event) {
		// With ignoreCancelled set, a break cancelled by another handler leaves the count
		// unchanged.
		if (event.getEntity().getType() == EntityType.ITEM_FRAME && isItemFrameLimitEnabled()) {
			decrementEntityCount(event.getEntity().getLocation().getChunk(), EntityType.ITEM_FRAME);
		}
	}

	private void sendLimitReachedMessage(Location loc, String entityName) {
		// Send to players within a certain radius
		for (Player p : loc.getWorld().getPlayers()) {
			// Strictly within 10 blocks; looping over the location's own world avoids comparing
			// locations in different worlds, which Location.distance rejects.
			if (p.getLocation().distance(loc) < 10) { 
				p.sendMessage(ChatColor.RED + "The " + entityName + " limit has been reached in this area!");
			}
		}
	}

	// Redstone Optimization
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onBlockRedstone(org.bukkit.event.block.BlockRedstoneEvent event) {
		if (!isRedstoneOptimizationEnabled()) return;

		Block block = event.getBlock();
		long currentTime = System.currentTimeMillis();

		// A change within 50 ms of the last accepted change at this block is held back, and held
		// changes do not refresh the timestamp, so the window runs from the last accepted one.
		// Example: accepted at 1000 ms, held at 1030, accepted at 1055.
		if (lastRedstoneUpdate.containsKey(block.getLocation())) {
			long lastTime = lastRedstoneUpdate.get(block.getLocation());
			if (currentTime - lastTime < REDSTONE_COOLDOWN_MS) {
				// BlockRedstoneEvent cannot be cancelled, so keeping the old current is how the
				// change is suppressed.
				event.setNewCurrent(event.getOldCurrent());
				debugLog("Redstone event cancelled for " + block.getType().name() + " at " + block.getLocation().toString() + " due to cooldown.");
				return;
			}
		}
		lastRedstoneUpdate.put(block.getLocation(), currentTime);
	}

	// Mob Spawn Limiter
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onCreatureSpawn(CreatureSpawnEvent event) {
		if (!isMobSpawnLimitEnabled()) return;
		// Spawner mobs always appear, though they still count toward the area totals seen by later
		// natural spawns.
		if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER) return; // Spawner mobs are exempt
		if (event.getEntityType() == EntityType.PLAYER) return; // Players are not mobs
		if (event.getEntityType() == EntityType.ARMOR_STAND || event.getEntityType() == EntityType.ITEM_FRAME) return; // Not mobs

		// Spawns of non-living entities are left alone.
		if (!(event.getEntity() instanceof LivingEntity)) return;

		boolean isHostile = isHostile(event.getEntityType());
		// Only mobs of the same class are counted, so the hostile and passive limits apply
		// independently.
		int mobCountInArea = countMobsInArea(event.getLocation(), isHostile);

		if (isHostile) {
			if (mobCountInArea >= getHostileMobLimitPer4Chunks()) { // Assuming 4 chunks
				// The count excludes the new mob, so a limit of 30 allows spawns while 29 are
				// present and blocks at 30.
				event.setCancelled(true);
				debugLog("Hostile mob spawn cancelled. Count in area: " + mobCountInArea + "/" + getHostileMobLimitPer4Chunks());
			}
		} else { // Passive mob
			if (mobCountInArea >= getPassiveMobLimitPer4Chunks()) { // Assuming 4 chunks
				event.setCancelled(true);
				debugLog("Passive mob spawn cancelled. Count in area: " + mobCountInArea + "/" + getPassiveMobLimitPer4Chunks());
			}
		}
	}

	// Counts mobs in a 4-chunk area (2x2)
	private int countMobsInArea(Location center, boolean hostile) {
		int count = 0;
		World world = center.getWorld();
		int centerX = center.getChunk().getX();
		int centerZ = center.getChunk().getZ();

		for (int xOffset = -1; xOffset <= 0; xOffset++) { // Check current and one chunk preceding in both directions
			for (int zOffset = -1; zOffset <= 0; zOffset++) {
				// For a spawn in chunk (5,7) the chunks checked are (4,6), (4,7), (5,6) and (5,7).
				Chunk chunk = world.getChunkAt(centerX + xOffset, centerZ + zOffset);
				for (Entity entity : chunk.getEntities()) {
					// Same exclusions as onCreatureSpawn, so players, armor stands and item frames
					// never add to the count.
					if (entity instanceof LivingEntity && !(entity instanceof Player) && !(entity instanceof ArmorStand) && !(entity instanceof ItemFrame)) {
						boolean entityIsHostile = isHostile(entity.getType());
						if ((hostile && entityIsHostile) || (!hostile && !entityIsHostile)) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	// Hopper Optimization (only checks the setting so far)
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onInventoryMoveItem(InventoryMoveItemEvent event) {
		if (!isHopperOptimizationEnabled()) return;
	}

	// Farm Limiter (Sugar Cane & Bamboo)
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onBlockGrow(org.bukkit.event.block.BlockGrowEvent event) {
		if (!isFarmLimiterEnabled()) return;

		// The new state's type identifies what is growing; every other crop or plant passes
		// through untouched.
		Material type = event.getNewState().getType();
		if (type == Material.SUGAR_CANE || type == Material.BAMBOO) {
			// Count existing sugar cane/bamboo in a small area around the event
			int count = 0;
			Location loc = event.getBlock().getLocation();
			World world = loc.getWorld();
			int radius = 3; 

			// This scans a 7x7x7 cube of 343 blocks centred on the block the plant grows into, and
			// that block itself is included.
			for (int x = -radius; x <= radius; x++) {
				for (int y = -radius; y <= radius; y++) {
					for (int z = -radius; z <= radius; z++) {
						Block b = world.getBlockAt(loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z);
						if (b.getType() == Material.SUGAR_CANE || b.getType() == Material.BAMBOO) {
							count++;
						}
					}
				}
			}

			// With 20 plants found the block still grows; 21 or more cancel the growth.
			if (count > 20) { 

				event.setCancelled(true);
				debugLog("Farm growth cancelled for " + type.name() + " at " + loc.toString() + " due to limit.");
			}
		}
	}

	// Mob AI Optimization - despawn far away mobs
	public void startMobAIOptimizationTask() {
		// Cancelling first keeps a reload or repeated call from leaving two despawn tasks running.
		if (mobAITask != null) {
			mobAITask.cancel();
		}
		if (!isMobAIOptimizationEnabled()) return;

		// Use a local effectively final variable for the despawn distance squared
		final double finalMobDespawnDistanceSq = mobDespawnDistance * mobDespawnDistance;
		// 30 seconds becomes 600 ticks, used as both the first delay and the period.
		final long finalMobAICheckIntervalTicks = 20L * mobAICheckInterval; // Use effectively final

		mobAITask = new BukkitRunnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				java.util.Set<UUID> seen = new java.util.HashSet<>();
				for (World world : Bukkit.getWorlds()) {
					for (LivingEntity entity : world.getLivingEntities()) {
						if (entity.getType() == EntityType.PLAYER || entity.getType() == EntityType.ARMOR_STAND || entity.getType() == EntityType.ITEM_FRAME) {
							continue; 
						}
						// Mobs that the server keeps with no player near (animals, named and tamed
						// mobs) stay.
						if (!entity.getRemoveWhenFarAway()) continue;
						// Recorded before the throttle check, so a mob skipped on this run keeps
						// its timestamp when the map is pruned below.
						seen.add(entity.getUniqueId());

						if (mobLastPlayerCheck.containsKey(entity.getUniqueId())) {
							// Converts the ticks back to milliseconds: 600 ticks means 30,000 ms
							// must have passed since this mob's last check.
							if (currentTime - mobLastPlayerCheck.get(entity.getUniqueId()) < (finalMobAICheckIntervalTicks / 20) * 1000) {
								continue; // Not yet time to check this mob
							}
						}

						boolean foundPlayer = false;
						// Only players in the mob's own world count; in a world with no players
						// every eligible mob is removed.
						for (Player player : world.getPlayers()) {
							// Strict comparison: a player exactly at the despawn distance does not
							// keep the mob.
							if (player.getLocation().distanceSquared(entity.getLocation()) < finalMobDespawnDistanceSq) {
								foundPlayer = true;
								break;
							}
						}

						if (!foundPlayer) {
							entity.remove();
							debugLog("Despawned " + entity.getType().name() + " at " + entity.getLocation().toString() + " due to AI optimization (no nearby player).");
						}
						// The timestamp is recorded even for a mob that was just removed. Its entry
						// goes at the end of the next run, with those of all mobs no longer seen.
						mobLastPlayerCheck.put(entity.getUniqueId(), currentTime);
					}
				}
				// retainAll keeps only the UUIDs collected in seen, so the map never holds more
				// entries than eligible mobs found in the latest run.
				mobLastPlayerCheck.keySet().retainAll(seen);
			}
		}.runTaskTimer(this, finalMobAICheckIntervalTicks, finalMobAICheckIntervalTicks); // Check every X seconds
	}
}
