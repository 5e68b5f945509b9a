/*
 * Integration test that copies the built plugin jar into a temporary plugins folder, loads and
 * enables it through a real plugin manager backed by a mocked Server, then dispatches pf as a
 * mocked player and checks the held item and the messages received. The static server stub is set
 * up once, while each test wires the player's hand and message list into mocks and builds a fresh
 * command map and manager. Expected texts are read back from the config.yml the plugin wrote, so
 * assertions follow whatever that file holds.
 */
package me.selnovia.smelt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Loads the packaged jar through Bukkit's own plug-in manager and runs /pf through its command map. */
class SmeltIT
{
	/**
	 * Static and set once because Bukkit.setServer refuses to replace a server that is already
	 * set.
	 */
	static Server server = mock(Server.class);
	static SimplePluginManager manager;
	SimpleCommandMap commands;
	@TempDir
	Path plugins;
	ItemStack hand;
	List<String> messages = new ArrayList<>();
	Player player = mock(Player.class);
	
	@BeforeAll
	static void startServer() {
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		// An answer rather than a fixed return, so each call sees the manager that enable()
		// rebuilt for the current test instead of the null present at startup.
		when(server.getPluginManager()).thenAnswer(call -> manager);
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		Bukkit.setServer(server);
	}
	
	@BeforeEach
	void holdAndRecord() {
		when(player.getItemInHand()).thenAnswer(call -> hand);
		// Whatever the plugin puts in the hand lands in the field, so tests compare against hand
		// after the command runs.
		doAnswer(call -> hand = call.getArgument(0)).when(player).setItemInHand(any());
		doAnswer(call -> messages.add(call.getArgument(0))).when(player).sendMessage(anyString());
	}
	
	@BeforeEach
	void enable() throws Exception {
		Path jar = plugins.resolve("smelt.jar");
		// Copying only when absent lets a test call enable() a second time, since Files.copy
		// throws if the target already exists; the source path comes from the jar system property.
		if (!Files.exists(jar))
			Files.copy(Paths.get(System.getProperty("jar")), jar);
		// A new map and manager on every enable keep a re-enabled plugin from clashing with the pf
		// command registered earlier.
		commands = new SimpleCommandMap(server);
		manager = new SimplePluginManager(server, commands);
		manager.registerInterface(JavaPluginLoader.class);
		manager.enablePlugin(manager.loadPlugin(jar.toFile()));
	}
	
	File config() {
		return plugins.resolve("Smelt/config.yml").toFile();
	}
	
	String message(String key) {
		YamlConfiguration config = YamlConfiguration.loadConfiguration(config());
		// Prefix and message are joined with no separator, e.g. 'P ' and 'edited' give "P edited".
		return config.getString("Prefix") + config.getString(key);
	}
	
	void pf(boolean permitted, ItemStack held) {
		hand = held;
		// Restubbed on every call because one test switches the permission between dispatches.
		when(player.hasPermission("pf.use")).thenReturn(permitted);
		commands.dispatch(player, "pf");
	}
	
	@Test
	void enableWritesTheConfigAndKeepsAnEditedOne() throws Exception {
		YamlConfiguration written = YamlConfiguration.loadConfiguration(config());
		for (String key : Arrays.asList("Prefix", "NoPerm", "Smelted", "UnSmeltable"))
			assertNotNull(written.getString(key), key);
		
		// This config lacks NoPerm and UnSmeltable, and the file must still be byte-for-byte
		// unchanged after re-enabling, so an existing config is kept as written.
		String edited = "Prefix: 'P '\nSmelted: edited\n";
		Files.write(config().toPath(), edited.getBytes("UTF-8"));
		enable();
		pf(true, new ItemStack(Material.COBBLESTONE, 3));
		assertEquals(edited, new String(Files.readAllBytes(config().toPath()), "UTF-8"));
		assertEquals(Arrays.asList("P edited"), messages);
	}
	
	@Test
	void permittedPlayerSmeltsTheWholeStack() {
		pf(true, new ItemStack(Material.IRON_ORE, 64));
		assertEquals(new ItemStack(Material.IRON_INGOT, 64), hand);
		assertEquals(Arrays.asList(message("Smelted")), messages);
	}
	
	@Test
	void refusesWithoutPermissionAndForWhatCannotBeSmelted() {
		ItemStack ore = new ItemStack(Material.IRON_ORE, 5);
		pf(false, ore);
		assertEquals(ore, hand);
		assertEquals(Arrays.asList(message("NoPerm")), messages);
		
		for (Material held : Arrays.asList(Material.DIRT, Material.AIR)) {
			messages.clear();
			ItemStack stack = new ItemStack(held, 5);
			pf(true, stack);
			assertEquals(stack, hand);
			// The trailing "/pf" is the usage text sent when the command returns false; AIR is
			// refused the same way as DIRT.
			assertEquals(Arrays.asList(message("UnSmeltable"), "/pf"), messages);
		}
		
		// A console sender gets only the usage text.
		ConsoleCommandSender console = mock(ConsoleCommandSender.class);
		commands.dispatch(console, "pf");
		verify(console).sendMessage("/pf");
	}
	
	/**
	 * Columns are held type, held data, expected type, expected data and message key; the last row
	 * shows that a matching type with an unlisted data value stays unsmelted.
	 */
	@ParameterizedTest
	@CsvSource({
			"LOG, 0, COAL, 1, Smelted", "LOG_2, 0, COAL, 1, Smelted", "COBBLESTONE, 0, STONE, 0, Smelted",
			"IRON_ORE, 0, IRON_INGOT, 0, Smelted", "GOLD_ORE, 0, GOLD_INGOT, 0, Smelted",
			"NETHERRACK, 0, NETHER_BRICK_ITEM, 0, Smelted", "CLAY, 0, HARD_CLAY, 0, Smelted",
			"CLAY_BALL, 0, CLAY_BRICK, 0, Smelted", "RAW_CHICKEN, 0, COOKED_CHICKEN, 0, Smelted",
			"RAW_BEEF, 0, COOKED_BEEF, 0, Smelted", "POTATO_ITEM, 0, BAKED_POTATO, 0, Smelted",
			"PORK, 0, GRILLED_PORK, 0, Smelted", "RAW_FISH, 0, COOKED_FISH, 0, Smelted",
			"RAW_FISH, 1, COOKED_FISH, 1, Smelted", "RAW_FISH, 2, RAW_FISH, 2, UnSmeltable"})
	void smeltsEachItemToItsFurnaceResult(Material held, short data, Material result, short resultData, String key) {
		// A count of 7 checks that the amount carries over to the result.
		pf(true, new ItemStack(held, 7, data));
		assertEquals(new ItemStack(result, 7, resultData), hand);
		// Only the first message is checked, since unsmeltable rows are also followed by the usage
		// line.
		assertEquals(message(key), messages.get(0));
	}
}
