/*
 * Holds a NetConfiguration, a set of IP address strings, and a flag telling whether those
 * addresses were added or removed. The constructor rejects a null configuration or a null array
 * with NullPointerException. The getters return the stored references unchanged.
 */
package com.zalnoren.mbs.impl.network.configurator;

/**
 *         Contains information about the IP addresses that arrived or were removed
 *         to/from a network interface.
 */
public class NetUpdateInfo {
    private NetConfiguration configuration;
    private String[] ips;
    private boolean ipsAdded;

    public NetUpdateInfo(NetConfiguration configuration, String[] ips, boolean ipsAdded) {
	if (configuration == null || ips == null) {
	    throw new NullPointerException();
	}

	this.configuration = configuration;
	// The array is stored by reference, so later changes to the caller's array show through
	// getIPs.
	this.ips = ips;
	this.ipsAdded = ipsAdded;
    }

    /**
     * Gets the configuration requested the update.
     * 
     * @return The configuration requested the update
     */
    public NetConfiguration getConfiguration() {
	return configuration;
    }

    /**
     * Gets the IP addresses of the interface.
     * 
     * @return The IP addresses of the interface
     */
    public String[] getIPs() {
	return ips;
    }

    /**
     * Gets whether the IP addresses arrived to the interface.
     * 
     * @return the value <code>true</code> if the IP addresses arrived to the
     *         interface; <code>false</code> otherwise
     */
    public boolean isIPsAdded() {
	return ipsAdded;
    }
}
