/*
 * Unit tests, run without a framework, of how the configurator parses configuration properties: a
 * refused update, the comma splitting of list values, and the refusal of malformed target entries.
 */
package com.zalnoren.mbs.impl.network.configurator;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

public class NetConfigurationTest {

	@Test
	public void unknownBundleActionIsRefusedAndLeavesThePidWithoutConfiguration() throws Exception {
		// A valid update must add a configuration for the PID, and a later refused update must
		// drop it; the test expects Start to be refused where restart was accepted.
		NetConfigurationsManager manager = new NetConfigurationsManager(new Configurator());
		Hashtable props = new Hashtable();
		props.put("bundle.action", "restart");
		manager.updated("pid", props);
		assertEquals(1, manager.getConfigurations().length);
		props.put("bundle.action", "Start");
		try {
			manager.updated("pid", props);
			fail();
		} catch (ConfigurationException e) {
			assertEquals("bundle.action", e.getProperty());
		}
		assertEquals(0, manager.getConfigurations().length);
	}

	@Test
	public void listsSplitOnCommas() throws Exception {
		Hashtable props = new Hashtable();
		props.put("bundle", "a, b");
		// The trailing comma must give an empty last entry rather than being dropped, and the
		// spaces after commas must be trimmed.
		props.put("interface", "eth0,");
		props.put("configuration", "filter=(a=b);prop=x, filter=(c=d);prop=y;prop=z");
		NetConfiguration config = new NetConfiguration(props);
		assertEquals(Arrays.asList(new String[] { "a", "b" }), Arrays.asList(config.getBundleSymbolicNames()));
		assertEquals(Arrays.asList(new String[] { "eth0", "" }), Arrays.asList(config.getInterfaces()));
		assertEquals("(c=d)", config.getConfigurations()[1].getFilter());
		assertEquals(Arrays.asList(new String[] { "y", "z" }), Arrays.asList(config.getConfigurations()[1].getProps()));
	}

	@Test
	public void malformedTargetEntriesAreRefused() {
		// Each entry breaks one rule: a prop without '=', a blank name, a blank value, an unknown
		// key, no filter, and no prop.
		String[] entries = { "filter=(a=b);prop", "filter=(a=b); =x", "filter=(a=b);prop= ", "filter=(a=b);prop=x;name=y", "prop=x", "filter=(a=b)" };
		for (int i = 0; i < entries.length; i++) {
			try {
				new TargetConfiguration(entries[i]);
				fail(entries[i]);
			} catch (ConfigurationException e) {
			}
		}
	}
}
