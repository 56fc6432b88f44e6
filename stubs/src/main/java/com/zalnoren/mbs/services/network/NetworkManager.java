/*
 * Stand-in for the device platform's network API: only what the Network Configurator calls.
 */
package com.zalnoren.mbs.services.network;

/**
 * Service that reports the network adapters of the device.
 */
public interface NetworkManager {
	public NetworkAdapter[] getNetworkAdapters();
}
