/*
 * Stand-in for the device platform's network API: only what the Network Configurator calls.
 */
package com.zalnoren.mbs.services.network;

import java.util.Map;

/**
 * One connection of a network adapter.
 */
public interface NetworkConnection {
	/**
	 * Returns the status of this connection; its "IP" entry is the address String.
	 */
	public Map getCurrentStatus();
}
