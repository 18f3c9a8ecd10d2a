// Stand-in server: not a Minecraft server. It does the host's part for one plug-in in one world, "world": loads the
// plug-in jar, ticks 20 times a second, and runs console lines that join players, run commands and fire the events.
package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {

	private static final long TEN_MINUTES_NANOS = 600_000_000_000L;

	// Ticks per second over the last 1, 5 and 10 minutes, refreshed by getServer().
	public final double[] recentTps = {20, 20, 20};
	private final ArrayDeque<Long> tickTimes = new ArrayDeque<>();
	private final File folder;
	private final Consumer<String> out;
	private final World world = new World("world");
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = this::print;
	private JavaPlugin plugin;

	public StandInServer(File folder, Consumer<String> out) {
		this.folder = folder;
		this.out = out;
		Bukkit.setServer(this);
	}

	// Usage: java -jar bukkit-standin.jar <plug-in jar>; run in the folder that holds plugins/.
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."), System.out::println);
		server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread input = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				lines.add(in.nextLine());
			}
			lines.add("stop");
		});
		input.setDaemon(true);
		input.start();
		for (long next = System.currentTimeMillis();; next += 50) {
			try {
				for (String line = lines.poll(); line != null; line = lines.poll()) {
					if (line.equals("stop")) {
						server.plugin.onDisable();
						return;
					}
					server.run(line);
				}
				server.tick();
			} catch (RuntimeException e) {
				server.print("Error: " + e);
			}
			Thread.sleep(Math.max(0, next + 50 - System.currentTimeMillis()));
		}
	}

	// Reads plugin.yml (name, main, commands) from the loader, creates the main class and enables it.
	public void load(ClassLoader loader) throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		String name = (String) description.get("name");
		Map<String, PluginCommand> commands = new HashMap<>();
		for (Object command : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()) {
			commands.put((String) command, new PluginCommand((String) command));
		}
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print(record.getLevel() + " [" + name + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new File(folder, "plugins/" + name), loader, commands, logger);
		print("Enabling " + name + " v" + description.get("version"));
		plugin.onEnable();
	}

	public void tick() {
		long now = System.nanoTime();
		tickTimes.addLast(now);
		while (now - tickTimes.getFirst() > TEN_MINUTES_NANOS) {
			tickTimes.removeFirst();
		}
		scheduler.tick();
	}

	// The server object that ClearLag reads recentTps from. Each average is the ticks in its window over the time they
	// took, at most 20 (ticks stepped faster than real time do not count as more).
	public StandInServer getServer() {
		long now = System.nanoTime();
		for (int i = 0; i < 3; i++) {
			long since = now - TEN_MINUTES_NANOS / new int[] {10, 2, 1}[i];
			int ticks = 0;
			long first = now;
			for (long time : tickTimes) {
				if (time >= since) {
					ticks++;
					first = Math.min(first, time);
				}
			}
			recentTps[i] = ticks < 2 ? 20 : Math.min(20, (ticks - 1) * 1e9 / (tickTimes.getLast() - first));
		}
		return this;
	}

	public void run(String line) {
		String[] words = line.split(" +", -1);
		switch (words[0]) {
			// Unlike a real server, joining a player here fires no PlayerJoinEvent, so listeners
			// see only the events that the other console lines fire.
			case "join" -> players.put(words[1], world.addEntity(new Player(words[1], at(words, 2), this::print)));
			case "op" -> player(words[1]).setOp(true);
			case "perm" -> player(words[1]).addPermission(words[2]);
			case "as" -> command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
			case "tab" -> {
				PluginCommand command = plugin.getCommand(words[2]);
				print(String.valueOf(command.getTabCompleter().onTabComplete(player(words[1]), command, words[2], Arrays.copyOfRange(words, 3, words.length))));
			}
			case "spawn" -> spawn(EntityType.valueOf(words[1]), at(words, 2), words.length > 5 ? words[5] : "NATURAL");
			case "drop" -> print("dropped #" + world.dropItemNaturally(at(words, 2), new ItemStack(Material.valueOf(words[1]))).getEntityId());
			case "kill" -> {
				for (Entity entity : world.getEntities()) {
					if (entity.getEntityId() == Integer.parseInt(words[1])) {
						pluginManager.callEvent(entity instanceof ItemFrame ? new HangingBreakEvent(entity) : new EntityDeathEvent(entity));
						entity.remove();
						print("killed #" + words[1]);
					}
				}
			}
			case "setblock" -> block(words, 2, 0).setType(Material.valueOf(words[1]));
			case "grow" -> {
				BlockGrowEvent event = new BlockGrowEvent(block(words, 1, 1), new BlockState(block(words, 1, 0).getType()));
				pluginManager.callEvent(event);
				if (!event.isCancelled()) {
					event.getBlock().setType(event.getNewState().getType());
				}
				print(event.isCancelled() ? "growth refused" : "grew " + event.getNewState().getType());
			}
			case "redstone" -> {
				Block block = block(words, 1, 0);
				BlockRedstoneEvent event = new BlockRedstoneEvent(block, block.getBlockPower(), Integer.parseInt(words[4]));
				pluginManager.callEvent(event);
				block.setBlockPower(event.getNewCurrent());
				print("current " + event.getNewCurrent());
			}
			case "unload" -> world.unloadChunk(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
			default -> command(console, words);
		}
	}

	private void spawn(EntityType type, Location at, String reason) {
		Entity entity = type == EntityType.ARMOR_STAND ? new ArmorStand(at) : type == EntityType.ITEM_FRAME ? new ItemFrame(at)
				: type == EntityType.ARROW ? new Projectile(type, at) : type.isAlive() ? new LivingEntity(type, at) : new Entity(type, at);
		EntitySpawnEvent event = entity instanceof LivingEntity living ? new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.valueOf(reason)) : new EntitySpawnEvent(entity);
		pluginManager.callEvent(event);
		print(event.isCancelled() ? "spawn of " + type + " refused" : "spawned " + type + " #" + world.addEntity(entity).getEntityId());
	}

	private void command(CommandSender sender, String[] words) {
		PluginCommand command = plugin.getCommand(words[0]);
		if (command == null) {
			print("Unknown command: " + words[0]);
		} else {
			command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private Player player(String name) {
		return Objects.requireNonNull(players.get(name), "no player " + name);
	}

	private Location at(String[] words, int from) {
		return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
	}

	private Block block(String[] words, int from, int above) {
		Location at = at(words, from);
		return world.getBlockAt(at.getBlockX(), at.getBlockY() + above, at.getBlockZ());
	}

	public void print(String line) {
		out.accept(line);
	}

	/**
	 * A real Bukkit server lists every loaded world, but this one always gives the single world
	 * named "world".
	 */
	@Override
	public List<World> getWorlds() {
		return List.of(world);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Bukkit's broadcastMessage returns the number of recipients and reaches only those with the
	 * broadcast permission. This one returns nothing and sends to every joined player regardless
	 * of permissions, then echoes the message to the console.
	 */
	@Override
	public void broadcastMessage(String message) {
		for (Player player : players.values()) {
			player.sendMessage(message);
		}
		print("[broadcast] " + message);
	}
}
