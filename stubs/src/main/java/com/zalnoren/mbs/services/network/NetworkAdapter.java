/*
 * Stand-in for the device platform's network API: only what the Network Configurator calls.
 */
package com.zalnoren.mbs.services.network;

import java.util.Collection;

/**
 * One network adapter of the device.
 */
public interface NetworkAdapter {
	public String getName();

	/**
	 * Returns the NetworkConnection objects of this adapter.
	 */
	public Collection getConnections();
}
