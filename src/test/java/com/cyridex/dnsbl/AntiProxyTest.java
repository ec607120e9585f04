/*
 * Starts a local dnsmasq once for the class, then runs the plugin from plugin.yml inside the stub
 * Server and checks login kicks, config reloads, whitelist commands and lookups by address or
 * player name. Each test gets a new Server in a fresh temporary folder, so config and whitelist
 * start from their defaults. The helpers run, login and config drive that server and return its
 * replies or the saved config text.
 */
package com.cyridex.dnsbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntiProxyTest {

	private static final String KICK = "You are not allowed to join from this IP.";
	private static Process dnsmasq;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;

	@BeforeClass
	public static void startDns() throws Exception {
		// Set before dnsmasq and any Server start, so it is in place for every test in the class.
		System.setProperty("dns.server", "127.0.0.1:5354");
		dnsmasq = new ProcessBuilder("dnsmasq", "-k", "--log-facility=-", "-C", "stubs/dnsmasq.conf").start();
		dnsmasq.getErrorStream().read(); // logs once it listens
	}

	@AfterClass
	public static void stopDns() {
		dnsmasq.destroy();
	}

	@Before
	public void enable() throws Exception {
		server = new Server(folder.getRoot());
		server.start();
	}

	/**
	 * Polls up to 99 times at 50 ms, about 5 s, because replies may come from another thread; if
	 * no reply arrives, get(0) throws.
	 */
	private String run(String arguments) throws Exception {
		CommandSender op = new CommandSender(true);
		server.dispatch(op, "antiproxy " + arguments);
		for (int i = 0; op.messages.isEmpty() && i < 99; i++) {
			Thread.sleep(50);
		}
		return op.messages.get(0);
	}

	private String login(String name, String address) throws Exception {
		return server.login(name, address).message;
	}

	/**
	 * A null yaml only reads the file; otherwise the file is overwritten rather than merged, and
	 * reloaded before it is read back.
	 */
	private String config(String yaml) throws Exception {
		Path file = folder.getRoot().toPath().resolve("AntiProxy/config.yml");
		if (yaml != null) {
			Files.write(file, yaml.getBytes());
			server.dispatch(new CommandSender(true), "antiproxy reload");
		}
		return new String(Files.readAllBytes(file));
	}

	@Test
	public void enableSavesConfig() throws Exception {
		assertTrue(config(null).contains("- rbl.efnetrbl.org"));
		assertEquals("Currently whitelisted: ", run("whitelist"));
	}

	@Test
	public void kicksListedAddress() throws Exception {
		assertEquals(KICK, login("ann", "192.0.2.3"));
		assertNull(login("bob", "192.0.2.9"));
	}

	@Test
	public void reload() throws Exception {
		config("servers: [socks.dnsbl.sorbs.net]");
		assertEquals(KICK, login("ann", "192.0.2.4"));
	}

	@Test
	public void whitelist() throws Exception {
		// Checks that a name with a dot is refused, that duplicates match case-insensitively and
		// that names are stored lowercase.
		assertEquals("Invalid username: a.b", run("whitelist add a.b"));
		assertEquals("Added Bob to whitelist.", run("whitelist add Bob"));
		assertEquals("BOB is already whitelisted.", run("whitelist add BOB"));
		assertTrue(config(null).contains("whitelist: [bob]"));
		assertEquals("Removed bob from whitelist.", run("whitelist remove bob"));
		assertEquals("bob isn't whitelisted.", run("whitelist remove bob"));
		assertTrue(config(null).contains("whitelist: []"));
	}

	@Test
	public void checkSkipsLoopback() throws Exception {
		assertEquals("IP address (192.0.2.3) was found in rbl.efnetrbl.org", run("192.0.2.3"));
		assertEquals("IP address was not found in any blacklist", run("127.0.0.2"));
	}

	@Test
	public void hotspotShieldAndHoneypotOnlyWhenOn() throws Exception {
		config("honeypot-apikey: abcdefghijkl");
		// Server.login turns the part before the slash into the address's host name; an API key
		// alone must not turn on either check.
		assertNull(login("bob", "x.anchorfree.net/192.0.2.5"));
		config("honeypot: true\nhotspotshield: true");
		assertNull(login("bob", "192.0.2.5"));
		assertEquals(KICK, login("bob", "x.anchorfree.net/192.0.2.9"));
		config("honeypot: true\nhoneypot-apikey: abcdefghijkl");
		assertEquals(KICK, login("bob", "192.0.2.5"));
	}

	@Test
	public void checkByPlayerName() throws Exception {
		run("whitelist add ann");
		// Whitelisted as ann, so Ann gets in from a listed address and becomes an online player
		// whose address run("Ann") reports.
		assertNull(login("Ann", "192.0.2.3"));
		assertEquals("IP address (192.0.2.3) was found in rbl.efnetrbl.org", run("Ann"));
		assertEquals("\"bob\" is not an IP address / player is offline.", run("bob"));
		Files.write(folder.newFolder("Essentials").toPath().resolve("bob"), "192.0.2.2".getBytes());
		// Restarting in the same folder loads the Essentials stub, which reads bob's address from
		// the file just written.
		enable();
		assertEquals("IP address (192.0.2.2) was found in dnsbl.dronebl.org", run("bob"));
		assertEquals("\"eve\" is not an IP address or player not found.", run("eve"));
	}

	@Test
	public void usageWithoutPermissionOrArgument() throws Exception {
		CommandSender player = new CommandSender(false);
		// A non-op sender gets the usage line synchronously, so no polling is needed.
		server.dispatch(player, "antiproxy 192.0.2.2");
		assertEquals("[/antiproxy <reload|whitelist|address|player>]", player.messages.toString());
		// "antiproxy " splits to one word, so the op sends no arguments and gets the same usage
		// line.
		assertEquals(player.messages.get(0), run(""));
	}
}
