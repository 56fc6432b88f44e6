/*
 * Integration tests that start one Felix framework per class with Config Admin, Event Admin, the
 * device bundle, the configurator and the Gogo runtime, and drive the configurator by rewriting
 * the network file that the device bundle polls. Each test writes a network state with network(),
 * creates factory configurations with factory(), then uses eventually() to poll a Callable until
 * the expected system property, target configuration property or bundle state appears. All tests
 * share the framework, the bundles map and the network file, so configurations are deleted after
 * each test.
 */
package com.zalnoren.mbs.impl.network.configurator;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkEvent;
import com.zalnoren.mbs.services.network.NetworkManager;

import java.io.File;
import java.io.FileWriter;
import java.util.*;
import java.util.concurrent.Callable;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.*;
import org.osgi.framework.*;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.*;
import org.osgi.service.event.EventAdmin;

/**
 * Runs Felix with Config Admin, Event Admin, the stand-in device and the configurator bundle from
 * target/run/bundle. The API packages come from the class path so that the test can use them.
 */
public class ConfiguratorIT {
	/**
	 * PID under which the tests expect the configurator's ManagedServiceFactory to be registered;
	 * every configuration made by factory() uses it.
	 */
	private static final String FACTORY_PID = "network.configurator.factory.pid";
	private static final File NETWORK = new File("target/it-network.txt");
	private static Framework framework;
	private static BundleContext context;
	/**
	 * Keyed by symbolic name, so the configurator is found without the version suffix its jar file
	 * name carries.
	 */
	private static Map<String, Bundle> bundles = new HashMap<String, Bundle>();

	@BeforeClass
	public static void startFramework() throws Exception {
		// Emptied before the framework starts so the device bundle begins with no adapters and a
		// file left by an earlier run causes no events.
		network("");
		Map<String, String> props = new HashMap<String, String>();
		props.put(Constants.FRAMEWORK_STORAGE, "target/it-felix-cache");
		// Storage is wiped on the first init so bundles cached by an earlier run are not reused.
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// These packages are exported from the class path, so the test and the bundles share one
		// copy of their classes; otherwise casts such as the one in configAdmin() would fail
		// across class loaders.
		props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0,"
				+ "org.osgi.service.event;version=1.4.0,com.zalnoren.mbs.services.network;version=1.0.0");
		props.put("network.device.file", NETWORK.getPath());
		framework = new FrameworkFactory().newFramework(props);
		framework.start();
		context = framework.getBundleContext();
		// Each bundle is started right after its install, in this order, so Config Admin and Event
		// Admin are active before the configurator starts.
		String[] names = { "org.apache.felix.configadmin", "org.apache.felix.eventadmin", "com.zalnoren.mbs.network.device.stub",
				"com.zalnoren.mbs.impl.network.configurator-1.0.0-SNAPSHOT", "org.apache.felix.gogo.runtime" };
		for (int i = 0; i < names.length; i++) {
			Bundle b = context.installBundle(new File("target/run/bundle/" + names[i] + ".jar").toURI().toString());
			b.start();
			bundles.put(b.getSymbolicName(), b);
		}
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@After
	public void deleteConfigurations() throws Exception {
		// Returns null when there are no configurations, which the loop condition allows; deleting
		// everything keeps one test's configurations from reacting to the next test's network
		// changes.
		Configuration[] configs = configAdmin().listConfigurations(null);
		for (int i = 0; configs != null && i < configs.length; i++) {
			configs[i].delete();
		}
	}

	@Test
	public void startRegistersAndStopUndoes() throws Exception {
		Bundle configurator = bundles.get("com.zalnoren.mbs.impl.network.configurator");
		ServiceReference manager = context.getServiceReference(NetworkManager.class.getName());
		assertEquals(2, configurator.getRegisteredServices().length);
		assertEquals(FACTORY_PID, context.getServiceReferences(ManagedServiceFactory.class.getName(), null)[0].getProperty(Constants.SERVICE_PID));
		// The configurator must be holding the NetworkManager that the device bundle registered.
		assertTrue(Arrays.asList(manager.getUsingBundles()).contains(configurator));

		configurator.stop();
		// Both calls return null when nothing is registered or used, which proves that stop
		// unregistered both services and released the manager.
		assertNull(configurator.getRegisteredServices());
		assertNull(manager.getUsingBundles());
		configurator.start();
		assertEquals(2, configurator.getRegisteredServices().length);
	}

	@Test
	public void factoryConfigurationIsAddedReplacedAndDropped() throws Exception {
		// The adapter exists before the configuration does, so the property can only be set by
		// reconciling with the NetworkManager, not by an Added event.
		network("eth0=192.0.2.1");
		Configuration config = factory("trigger=NetworkAdapter/Added,NetworkAdapter/Removed", "sysprop=it.factory.a");
		eventually("192.0.2.1", sysprop("it.factory.a"));
		// Updating the same PID with another sysprop is expected to replace the configuration, so
		// the address is written under the new name.
		config.update(properties(new String[] { "trigger=NetworkAdapter/Added,NetworkAdapter/Removed", "sysprop=it.factory.b" }));
		eventually("192.0.2.1", sysprop("it.factory.b"));
		config.delete();
		network("");
		// After the delete, removing the adapter must leave it.factory.b untouched; the wait
		// covers a poll and the event delivery.
		Thread.sleep(1500);
		assertEquals("192.0.2.1", System.getProperty("it.factory.b"));
	}

	@Test
	public void eventsAddAndRemoveAddressesInSystemProperties() throws Exception {
		factory("trigger=NetworkAdapter/Added,NetworkAdapter/Removed,NetworkConnection/Connected,NetworkConnection/Disconnected",
				"sysprop=it.events.a,it.events.b");
		network("eth0=192.0.2.1");
		eventually("192.0.2.1", sysprop("it.events.a"));
		network("eth0=192.0.2.1,192.0.2.2");
		eventually("192.0.2.1,192.0.2.2", sysprop("it.events.b"));
		network("eth0=192.0.2.2");
		eventually("192.0.2.2", sysprop("it.events.a"));
		network("");
		eventually("", sysprop("it.events.b"));
	}

	@Test
	public void targetConfigurationsKeepStringAndArrayLists() throws Exception {
		// The target holds a String and a String[] so the test can check that each keeps its type:
		// text becomes a comma-joined String, array an array of addresses.
		Configuration target = configAdmin().getConfiguration("it.target", null);
		Hashtable props = new Hashtable();
		props.put("text", "192.0.2.1");
		props.put("array", new String[] { "192.0.2.1" });
		target.update(props);
		network("eth0=192.0.2.1,192.0.2.2");
		factory("trigger=NetworkConnection/Connected,NetworkConnection/Disconnected",
				"configuration=filter=(service.pid=it.target);prop=text;prop=array");
		eventually("192.0.2.1,192.0.2.2", targetProperty("it.target", "text"));
		eventually(Arrays.asList(new String[] { "192.0.2.1", "192.0.2.2" }), targetProperty("it.target", "array"));
		network("eth0=192.0.2.2");
		eventually("192.0.2.2", targetProperty("it.target", "text"));
		eventually(Arrays.asList(new String[] { "192.0.2.2" }), targetProperty("it.target", "array"));
	}

	@Test
	public void bundleActionsFollowUpdates() throws Exception {
		Bundle bundle = bundles.get("org.apache.felix.gogo.runtime");
		// Started first so that the stop action has an active bundle to stop.
		bundle.start();
		// Emptied so the eth0 line written next is seen as an Added adapter.
		network("");
		Configuration config = factory("trigger=NetworkAdapter/Added", "sysprop=it.bundles", "bundle=org.apache.felix.gogo.runtime", "bundle.action=stop");
		network("eth0=192.0.2.1");
		// A stopped bundle goes back to RESOLVED.
		eventually(Integer.valueOf(Bundle.RESOLVED), state(bundle));
		config.update(properties(new String[] { "trigger=NetworkAdapter/Added", "sysprop=it.bundles", "bundle=org.apache.felix.gogo.runtime", "bundle.action=start" }));
		// eth1 replaces eth0, posting Removed for eth0 and Added for eth1; only Added triggers
		// here.
		network("eth1=192.0.2.2");
		eventually(Integer.valueOf(Bundle.ACTIVE), state(bundle));
		// restart of a bundle that is not active starts it
		bundle.stop();
		config.update(properties(new String[] { "trigger=NetworkAdapter/Added", "sysprop=it.bundles", "bundle=org.apache.felix.gogo.runtime", "bundle.action=restart" }));
		network("eth0=192.0.2.3");
		eventually(Integer.valueOf(Bundle.ACTIVE), state(bundle));
	}

	@Test
	public void reconciliationRemovesStaleThenAddsMissing() throws Exception {
		// Records the target's text value on each Config Admin event for it, in order;
		// synchronized because listeners are called on Config Admin's own thread.
		final List seen = Collections.synchronizedList(new ArrayList());
		ServiceRegistration listener = context.registerService(ConfigurationListener.class.getName(), new ConfigurationListener() {
			public void configurationEvent(ConfigurationEvent event) {
				try {
					if ("it.reconcile".equals(event.getPid())) {
						seen.add(targetProperty("it.reconcile", "text").call());
					}
				} catch (Exception e) {
					seen.add(e);
				}
			}
		}, null);
		Configuration target = configAdmin().getConfiguration("it.reconcile", null);
		Hashtable props = new Hashtable();
		props.put("text", "192.0.2.1,192.0.2.9");
		target.update(props);
		network("eth0=192.0.2.1,192.0.2.2");
		// Lets the event for the initial value reach the listener before the factory configuration
		// exists.
		Thread.sleep(500);
		Configuration config = factory("trigger=NetworkAdapter/Added,NetworkAdapter/Removed", "configuration=filter=(service.pid=it.reconcile);prop=text");
		eventually("192.0.2.1,192.0.2.2", targetProperty("it.reconcile", "text"));
		listener.unregister();
		assertEquals(Arrays.asList(new String[] { "192.0.2.1,192.0.2.9", "192.0.2.1", "192.0.2.1,192.0.2.2" }), seen);

		// a NetworkManager that appears is reconciled with
		Bundle device = bundles.get("com.zalnoren.mbs.network.device.stub");
		device.stop();
		network("eth0=192.0.2.3");
		device.start();
		eventually("192.0.2.3", targetProperty("it.reconcile", "text"));

		// when the one in use goes, another tracked one takes its place
		ServiceRegistration other = context.registerService(NetworkManager.class.getName(), new NetworkManager() {
			public NetworkAdapter[] getNetworkAdapters() {
				return new NetworkAdapter[] { adapter("eth0", "192.0.2.4") };
			}
		}, null);
		device.stop();
		// Updating the configuration with its own properties makes the configurator reconcile
		// again, now with the manager that remains.
		config.update(config.getProperties());
		eventually("192.0.2.4", targetProperty("it.reconcile", "text"));
		other.unregister();
		// Restarted so that later tests have the file-backed manager again.
		device.start();
	}

	@Test
	public void interfacesFilterEventsAndAdapters() throws Exception {
		network("eth0=192.0.2.1");
		factory("trigger=NetworkAdapter/Added,NetworkConnection/Connected", "interface=eth1", "sysprop=it.interfaces.eth1");
		// The trailing comma gives the list eth9 plus an empty entry, as listsSplitOnCommas checks
		// for eth0.
		factory("trigger=NetworkAdapter/Added,NetworkConnection/Connected", "interface=eth9,", "sysprop=it.interfaces.empty");
		eventually("192.0.2.1", sysprop("it.interfaces.empty"));
		// The newline puts eth1 on its own line as a second adapter.
		network("eth0=192.0.2.1\neth1=192.0.2.2");
		eventually("192.0.2.2", sysprop("it.interfaces.eth1"));

		// an event without adapter reaches only configurations with an empty interface entry
		EventAdmin eventAdmin = (EventAdmin) context.getService(context.getServiceReference(EventAdmin.class.getName()));
		eventAdmin.sendEvent(new NetworkEvent("NetworkConnection/Connected", null, (NetworkConnection) adapter("eth1", "192.0.2.3").getConnections().iterator().next()));
		eventually("192.0.2.1,192.0.2.2,192.0.2.3", sysprop("it.interfaces.empty"));
		assertEquals("192.0.2.2", System.getProperty("it.interfaces.eth1"));
	}

	/**
	 * Sleeps one second, twice the device bundle's poll interval, so at least one poll reads the
	 * new content before the caller continues.
	 */
	private static void network(String adapters) throws Exception {
		FileWriter out = new FileWriter(NETWORK);
		out.write(adapters + "\n");
		out.close();
		Thread.sleep(1000);
	}

	/**
	 * The single connection's status has only the IP entry, the shape that the NetworkConnection
	 * interface documents.
	 */
	private static NetworkAdapter adapter(final String name, final String ip) {
		return new NetworkAdapter() {
			public String getName() {
				return name;
			}

			public Collection getConnections() {
				return Collections.singletonList(new NetworkConnection() {
					public Map getCurrentStatus() {
						return Collections.singletonMap("IP", ip);
					}
				});
			}
		};
	}

	private static ConfigurationAdmin configAdmin() {
		return (ConfigurationAdmin) context.getService(context.getServiceReference(ConfigurationAdmin.class.getName()));
	}

	private static Hashtable properties(String[] entries) {
		Hashtable props = new Hashtable();
		for (int i = 0; i < entries.length; i++) {
			// Splits at the first '=', so a value may itself contain '=', as
			// configuration=filter=(...) does; an entry without '=' makes substring throw.
			int eq = entries[i].indexOf('=');
			props.put(entries[i].substring(0, eq), entries[i].substring(eq + 1));
		}
		return props;
	}

	private static Configuration factory(String... entries) throws Exception {
		// A null location lets Config Admin bind the configuration to the bundle whose
		// ManagedServiceFactory has this PID; it is delivered only once update gives it
		// properties.
		Configuration config = configAdmin().createFactoryConfiguration(FACTORY_PID, null);
		config.update(properties(entries));
		return config;
	}

	private static Callable<Object> sysprop(final String name) {
		return () -> System.getProperty(name);
	}

	private static Callable<Object> state(final Bundle bundle) {
		return () -> Integer.valueOf(bundle.getState());
	}

	private static Callable<Object> targetProperty(final String pid, final String name) {
		return () -> {
			Object value = configAdmin().getConfiguration(pid, null).getProperties().get(name);
			// Arrays are turned into Lists because arrays compare by identity in equals.
			return value instanceof String[] ? Arrays.asList((String[]) value) : value;
		};
	}

	/**
	 * Polls every 100 ms for up to 10 seconds and then asserts once more, so a timeout fails
	 * showing the expected value and the last actual one; expected must not be null.
	 */
	private static void eventually(Object expected, Callable<Object> actual) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(expected, actual.call());
	}
}
