/*
 * Stand-in for the device platform's network API: only what the Network Configurator calls.
 */
package com.zalnoren.mbs.services.network;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Event posted for topics NetworkAdapter/* and NetworkConnection/*, carrying the adapter and the
 * connection concerned (either may be null).
 */
public class NetworkEvent extends Event {
	private final NetworkAdapter adapter;
	private final NetworkConnection connection;

	public NetworkEvent(String topic, NetworkAdapter adapter, NetworkConnection connection) {
		super(topic, (Map) null);
		this.adapter = adapter;
		this.connection = connection;
	}

	public NetworkAdapter getNetworkAdapter() {
		return adapter;
	}

	public NetworkConnection getNetworkConnection() {
		return connection;
	}
}
