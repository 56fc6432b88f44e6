/*
 * Stand-in for the device's network: not the real platform, only what lets the Network
 * Configurator run. It reads the adapters and their addresses from a plain file whose path is the
 * framework property network.device.file, one adapter a line such as 'eth0=192.168.1.10,10.0.0.7',
 * registers a NetworkManager that reports them, and re-reads the file every half second. For each
 * difference it posts NetworkEvents through Event Admin: NetworkAdapter/Added and
 * NetworkAdapter/Removed for adapters that appear or go, NetworkConnection/Connected and
 * NetworkConnection/Disconnected for addresses that appear or go on an adapter that stays.
 */
package com.zalnoren.mbs.impl.network.device;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkEvent;
import com.zalnoren.mbs.services.network.NetworkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class NetworkDevice implements BundleActivator, NetworkManager, Runnable {
	private static final long POLL_INTERVAL = 500;

	private File file;
	/** Maps each adapter name to its Adapter; replaced as a whole on each change. */
	private Map adapters = new LinkedHashMap();
	private ServiceTracker eventAdminTracker;
	private ServiceRegistration reg;
	private Thread thread;

	public void start(BundleContext context) throws Exception {
		String path = context.getProperty("network.device.file");
		file = new File(path != null ? path : "network.txt");
		adapters = read(file);
		eventAdminTracker = new ServiceTracker(context, EventAdmin.class.getName(), null);
		eventAdminTracker.open();
		reg = context.registerService(NetworkManager.class.getName(), this, null);
		thread = new Thread(this, "Network Device Stand-in");
		thread.start();
	}

	public void stop(BundleContext context) throws Exception {
		Thread t = thread;
		thread = null;
		t.interrupt();
		t.join();
		reg.unregister();
		eventAdminTracker.close();
	}

	public synchronized NetworkAdapter[] getNetworkAdapters() {
		return (NetworkAdapter[]) adapters.values().toArray(new NetworkAdapter[adapters.size()]);
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			Map newAdapters;
			Map oldAdapters;
			try {
				newAdapters = read(file);
			} catch (IOException e) {
				System.err.println("[NetworkDevice] Cannot read " + file + ": " + e);
				continue;
			}
			synchronized (this) {
				oldAdapters = adapters;
				adapters = newAdapters;
			}
			List events = new ArrayList();
			diff(oldAdapters, newAdapters, events);
			EventAdmin eventAdmin = (EventAdmin) eventAdminTracker.getService();
			for (int i = 0; eventAdmin != null && i < events.size(); i++) {
				eventAdmin.postEvent((NetworkEvent) events.get(i));
			}
		}
	}

	/**
	 * Adds to events the removals of what is in oldAdapters only, then the additions of what is in
	 * newAdapters only.
	 */
	private static void diff(Map oldAdapters, Map newAdapters, List events) {
		diff(oldAdapters, newAdapters, "NetworkAdapter/Removed", "NetworkConnection/Disconnected", events);
		diff(newAdapters, oldAdapters, "NetworkAdapter/Added", "NetworkConnection/Connected", events);
	}

	/**
	 * Adds an event of adapterTopic for each adapter of adapters that others does not have, and
	 * the connection events of connectionTopic for the adapters that both have.
	 */
	private static void diff(Map adapters, Map others, String adapterTopic, String connectionTopic, List events) {
		Iterator it = adapters.values().iterator();
		while (it.hasNext()) {
			Adapter adapter = (Adapter) it.next();
			Adapter other = (Adapter) others.get(adapter.name);
			if (other == null) {
				events.add(new NetworkEvent(adapterTopic, adapter, null));
			} else {
				addConnectionEvents(connectionTopic, adapter, other, events);
			}
		}
	}

	/**
	 * Adds an event of the topic for each address of adapter that other does not have.
	 */
	private static void addConnectionEvents(String topic, Adapter adapter, Adapter other, List events) {
		Iterator it = adapter.connections.iterator();
		while (it.hasNext()) {
			NetworkConnection conn = (NetworkConnection) it.next();
			if (!other.hasIP(conn.getCurrentStatus().get("IP"))) {
				events.add(new NetworkEvent(topic, adapter, conn));
			}
		}
	}

	/**
	 * Reads lines 'name=ip,ip'; blank lines and lines starting with '#' are skipped. A missing
	 * file means no adapters.
	 */
	private static Map read(File file) throws IOException {
		Map result = new LinkedHashMap();
		if (!file.exists()) {
			return result;
		}
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.length() == 0 || line.startsWith("#") || eq <= 0) {
					continue;
				}
				Adapter adapter = new Adapter(line.substring(0, eq).trim());
				String[] ips = line.substring(eq + 1).split(",");
				for (int i = 0; i < ips.length; i++) {
					String ip = ips[i].trim();
					if (ip.length() > 0 && !adapter.hasIP(ip)) {
						adapter.connections.add(new Connection(ip));
					}
				}
				result.put(adapter.name, adapter);
			}
		} finally {
			in.close();
		}
		return result;
	}

	private static class Adapter implements NetworkAdapter {
		private final String name;
		private final List connections = new ArrayList();

		Adapter(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Collection getConnections() {
			return Collections.unmodifiableList(connections);
		}

		boolean hasIP(Object ip) {
			for (int i = 0; i < connections.size(); i++) {
				if (((NetworkConnection) connections.get(i)).getCurrentStatus().get("IP").equals(ip)) {
					return true;
				}
			}
			return false;
		}
	}

	private static class Connection implements NetworkConnection {
		private final Map status = new HashMap();

		Connection(String ip) {
			status.put("IP", ip);
		}

		public Map getCurrentStatus() {
			return Collections.unmodifiableMap(status);
		}
	}
}
