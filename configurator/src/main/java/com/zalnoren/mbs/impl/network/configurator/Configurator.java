/*
 * Keeps lists of IP addresses stored in system properties and in Configuration Admin properties in
 * step with the addresses the network currently reports, and can start, stop or restart bundles
 * after each change. start opens trackers for Configuration Admin and the network manager, starts
 * the configurations manager, registers for network event topics and queues an initial
 * reconciliation. handleEvent turns each matching event into NetUpdateInfo objects, and those go
 * to a worker thread that applies system properties, then configurations, then bundle actions.
 * fieldsLock guards the shared fields and updatesLock serialises update generation with update
 * application; every path that takes both takes updatesLock first.
 */
package com.zalnoren.mbs.impl.network.configurator;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkEvent;
import com.zalnoren.mbs.services.network.NetworkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Serves as the event handler for network topics and as the customizer of the network manager
 * tracker only, since the Configuration Admin tracker is opened without a customizer.
 */
public class Configurator implements EventHandler, ServiceTrackerCustomizer {
	/**
	 * Separates addresses when a list is kept in one String value, both when splitting stored
	 * values and when joining updated ones.
	 */
	private static final String LIST_SEPARATOR=",";
	private ServiceRegistration eventHandlerReg;
	private NetConfigurationsManager configManager;
	private BundleContext bc;
	private ConfiguratorThread configThread;
	private ServiceTracker configAdminTracker;
	private ServiceTracker netManagerTracker;
	private NetworkManager netManager;
	/**
	 * Guards bc, both trackers, configManager, netManager and configThread, which start, stop,
	 * tracker callbacks, events and the worker all touch.
	 */
	private Object fieldsLock=new Object();
	/**
	 * Held while initial updates are computed and queued, while event updates are queued, and
	 * while the worker applies one update, so a reconciliation never reads values halfway through
	 * an update.
	 */
	private Object updatesLock=new Object();

	/**
	* Initialization of configurator
	* @param context 
	*/
	public void start(BundleContext context) {
		if(Activator.debug)Activator.debug("[Configurator] Start Configurator.");
		synchronized(fieldsLock){
			bc=context;
			// No customizer here; Configuration Admin is looked up from this tracker each time it
			// is needed.
			configAdminTracker=new ServiceTracker(bc, ConfigurationAdmin.class.getName(),null);
			configAdminTracker.open();
			// If a network manager is already registered, open calls addingService on this thread
			// before configManager exists, so that first pass finds no configurations; the call at
			// the end of start covers it.
			netManagerTracker=new ServiceTracker(bc, NetworkManager.class.getName(),this);
			netManagerTracker.open();
			configManager=new NetConfigurationsManager(this);
			configManager.start(context);
		}
		// The wildcard topics deliver every NetworkAdapter and NetworkConnection event to
		// handleEvent.
		Dictionary regProps=new Hashtable(1,1);
		regProps.put(EventConstants.EVENT_TOPIC,new String[]{"NetworkAdapter/*","NetworkConnection/*"});
		eventHandlerReg=context.registerService(EventHandler.class.getName(),this,regProps);
		// Reconciles the stored addresses with the current network once everything is set up, so
		// they are correct even if no event ever arrives.
		doInitialUpdates();
	}

	/**
	* Shutdown of configurator
	* @param context 
	*/
	public void stop(BundleContext context) {
		if(Activator.debug)Activator.debug("[Configurator] Stop Configurator.");
		// Unregistering first stops new events; handleEvent also returns early once configManager
		// is null.
		if(eventHandlerReg!=null) {
			eventHandlerReg.unregister();
			eventHandlerReg=null;
		}
		synchronized(fieldsLock){
			if(configThread!=null) {
				// Clears pending updates; an update the worker is already applying still runs to
				// its end.
				configThread.stopRunning();
				configThread=null;
			}
	
			if(configManager!=null) {
				configManager.stop(context);
				configManager=null;
			}
			if(netManagerTracker!=null) {
				netManagerTracker.close();
				netManagerTracker=null;
			}
			if(configAdminTracker!=null) {
				configAdminTracker.close();
				configAdminTracker=null;
			}
			// With bc null, doBundleActions in a worker that is still finishing does nothing.
			bc=null;
		}
	}

	/**
	* Add service from service tracker
	* @param reference
	* @return 
	*/
	public Object addingService(ServiceReference reference) {
		// Only the first network manager is used; later ones are tracked and only become active
		// when removedService falls back to them.
		Object service=bc.getService(reference);
		if(service instanceof NetworkManager) {
			boolean doInitialUpdates=false;
			synchronized(fieldsLock) {
				if(netManager==null) {
					netManager=(NetworkManager)service;
					doInitialUpdates=true;
				}
			}
			// Runs outside fieldsLock; generateInitialUpdates returns nothing while netManager was
			// null, so this is the first pass that can see adapters.
			if(doInitialUpdates) {
				doInitialUpdates();
			}
		}
		return service;
	}

	/**
	* Modify service in service tracker 
	* @param reference
	* @param service
	*/
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/**
	* Remove service in service tracker
	* @param reference
	* @param service
	*/
	public void removedService(ServiceReference reference, Object service) {
		synchronized(fieldsLock) {
			// When the manager in use goes away, whatever the tracker returns now replaces it,
			// which may be null.
			if(netManager==service) {
				netManager=(NetworkManager)netManagerTracker.getService();
			}
		}
		
		// Balances the getService call made in addingService.
		bc.ungetService(reference);
	}

	/**
	* Handling NetworkEvent in case of network update
	* @param event
	*/
	public void handleEvent(Event event) {
		// Only NetworkEvent carries the adapter and connection the update needs.
		if(!(event instanceof NetworkEvent)) {
			return; //not expecting any event except for NetworkEvent
		}
		NetConfiguration[] configs;
		synchronized(fieldsLock) {
			if(configManager==null) {
				return;
			}
			// The configurations are taken under the lock; filtering and building updates then
			// work on this array without holding it.
			configs=configManager.getConfigurations(event.getTopic());
		}
		NetworkAdapter adapter=((NetworkEvent)event).getNetworkAdapter();
		// Events with no adapter pass a null name, so only configurations with no interfaces or an
		// empty interface entry match them.
		configs=filterConfigurations(configs, adapter!=null? adapter.getName() : null);
		if(configs.length==0) 
			return;
		
		List updates=new ArrayList();
		for(int i=0;i<configs.length;i++) {
			NetUpdateInfo updateInfo=generateUpdateInfo((NetworkEvent)event,configs[i]);
			if(updateInfo!=null) {
				updates.add(updateInfo);
			}
		}
		if(updates.size()==0) {
			return;
		}
		// Takes updatesLock before fieldsLock, the same order doInitialUpdates and the worker use.
		synchronized(updatesLock) {
			synchronized(fieldsLock) {
				// enqueueUpdates refuses once the worker has drained its queue and marked itself
				// stopped, so a fresh thread is created for these updates.
				if(configThread==null || !configThread.enqueueUpdates(updates)) {
					configThread=new ConfiguratorThread(this);
					configThread.enqueueUpdates(updates);
					configThread.start();
				}
			}
		}
	}

	/**
	* Perform the initial configuration updates
	*/
	void doInitialUpdates() {
		// Holding updatesLock while generating means the worker cannot change properties between
		// reading the stored values and queuing the diff.
		synchronized(updatesLock){
			List updates=generateInitialUpdates();
			if(updates.size()>0){
				synchronized(fieldsLock){
					if(configThread==null || !configThread.enqueueUpdates(updates)){
						configThread=new ConfiguratorThread(this);
						configThread.enqueueUpdates(updates);
						configThread.start();
					}
				}
			}
		}
	}

	/**
	* Generate specific information for the update
	* @param ne
	* @param config
	* @return NetUpdateInfo
	*/
	private NetUpdateInfo generateUpdateInfo(NetworkEvent ne, NetConfiguration config) {
		String topic=ne.getTopic();
		if("NetworkAdapter/Added".equals(topic) ||
				"NetworkAdapter/Enabled".equals(topic) ||
				"NetworkAdapter/Linked".equals(topic)) {
			NetworkAdapter adapter=ne.getNetworkAdapter();
			if(adapter!=null) {
				return new NetUpdateInfo(config,getIPs(adapter),true);
			}else {
				return null;
			}
		}else 
		if("NetworkAdapter/Removed".equals(topic) ||
				"NetworkAdapter/Disabled".equals(topic) ||
				"NetworkAdapter/Unlinked".equals(topic)) {
			NetworkAdapter adapter=ne.getNetworkAdapter();
			if(adapter!=null) {
				return new NetUpdateInfo(config,getIPs(adapter),false);
			}else {
				return null;
			}
		}else
		if("NetworkConnection/Created".equals(topic) ||
				"NetworkConnection/Connected".equals(topic) ||
				"NetworkConnection/Enabled".equals(topic)) {
			NetworkConnection conn=ne.getNetworkConnection();
			if(conn!=null) {
				String ip=(String)conn.getCurrentStatus().get("IP");
				if(ip!=null) {
					return new NetUpdateInfo(config,new String[]{ip},true);
				}else {
					return null;
				}
			}else {
				return null;
			}
		}else
		if("NetworkConnection/Destroyed".equals(topic) ||
				"NetworkConnection/Disconnected".equals(topic) ||
				"NetworkConnection/Disabled".equals(topic)) {
			NetworkConnection conn=ne.getNetworkConnection();
			if(conn!=null) {
				String ip=(String)conn.getCurrentStatus().get("IP");
				if(ip!=null) {
					return new NetUpdateInfo(config,new String[]{ip},false);
				}else {
					return null;
				}
			}else {
				return null;
			}
		}
		return null;
	}

	/**
	* Generate the initial configuration updates
	* @return List
	*/
	private List generateInitialUpdates() {
		// Compares the IPs of the adapters that match each configuration with the values currently
		// stored and builds one removal and one addition update per configuration where needed.
		List result=new ArrayList();
		NetworkManager netMan=null;
		NetConfiguration[] configs=null;
		synchronized(fieldsLock) {
			netMan=netManager;
			if(configManager!=null) {
				configs=configManager.getConfigurations();
			}
		}
		// Without a network manager or configurations there is nothing to compare, so the list is
		// empty.
		if(netMan==null || configs==null) {
			return result;
		}
		NetworkAdapter[] allAdapters=netMan.getNetworkAdapters();
		for(int i=0;i<configs.length;i++) {
			NetConfiguration config=configs[i];
			boolean interestedInAdd=false;
			boolean interestedInRemove=false;
			String[] triggers=config.getTriggers();
			// A configuration wants additions if any trigger is an add topic, and removals if any
			// trigger is a remove topic; one with neither is skipped.
			for(int j=0;j<triggers.length;j++) {
				String topic=triggers[j];
				if("NetworkAdapter/Added".equals(topic) ||
						"NetworkAdapter/Enabled".equals(topic) ||
						"NetworkAdapter/Linked".equals(topic) ||
						"NetworkConnection/Created".equals(topic) ||
						"NetworkConnection/Connected".equals(topic) ||
						"NetworkConnection/Enabled".equals(topic)) {
					interestedInAdd=true;
					break;
				}
			}
			for(int j=0;j<triggers.length;j++) {
				String topic=triggers[j];
				if("NetworkAdapter/Removed".equals(topic) ||
						"NetworkAdapter/Disabled".equals(topic) ||
						"NetworkAdapter/Unlinked".equals(topic) ||
						"NetworkConnection/Destroyed".equals(topic) ||
						"NetworkConnection/Disconnected".equals(topic) ||
						"NetworkConnection/Disabled".equals(topic)) {
					interestedInRemove=true;
					break;
				}
			}
			if(!interestedInAdd && !interestedInRemove) {
				continue;
			}
			NetworkAdapter[] adapters=getAdaptersForConfig(config,allAdapters);
			List currIPs=new ArrayList();
			for(int j=0;j<adapters.length;j++) {
				String[] adapterIPs=getIPs(adapters[j]);
				for(int k=0;k<adapterIPs.length;k++) {
					currIPs.add(adapterIPs[k]);
				}
			}

			// The removal is queued before the addition. Example: current IPs [A,B] and a property
			// holding "A,C" give a removal of {C} and then an addition of {B}, leaving "A,B".
			if(interestedInRemove) {
				Set ipsToRemove=new HashSet();
				ipsToRemove.addAll(getObsoleteIPsInSysProps(currIPs,config));
				ipsToRemove.addAll(getObsoleteIPsInConfigs(currIPs,config));
				if(ipsToRemove.size()>0) {
					result.add(new NetUpdateInfo(config,(String[])ipsToRemove.toArray(new String[ipsToRemove.size()]),false));
				}
			}
			if(interestedInAdd) {
				Set ipsToAdd=new HashSet();
				ipsToAdd.addAll(getMissingIPsInSysProps(currIPs,config));
				ipsToAdd.addAll(getMissingIPsInConfigs(currIPs,config));
				if(ipsToAdd.size()>0) {
					result.add(new NetUpdateInfo(config,(String[])ipsToAdd.toArray(new String[ipsToAdd.size()]),true));
				}
			}
		}

		return result;
	}

	/**
	* Perform SysProps update
	* @param updateInfo
	*/
	private void doUpdateSysProps(NetUpdateInfo updateInfo) {
		// An unset property counts as an empty list, and the result is always written back, even
		// when it is the empty string.
		String[] sysProps=updateInfo.getConfiguration().getSysProps();
		for(int i=0;i<sysProps.length;i++) {
			String val=System.getProperty(sysProps[i]);
			String newVal=updateIPs(val!=null? val : "",updateInfo);
			System.setProperty(sysProps[i],newVal);
		}
	}

	/**
	* Perform Configuration update
	* @param updateInfo
	*/
	private void doUpdateConfigurations(NetUpdateInfo updateInfo) {
		TargetConfiguration[] targetConfigs=updateInfo.getConfiguration().getConfigurations();
		if(targetConfigs.length==0) 
			return;
		
		ConfigurationAdmin configAdmin=null;
		synchronized(fieldsLock) {
			if(configAdminTracker!=null) {
				configAdmin=(ConfigurationAdmin)configAdminTracker.getService();
			}
		}
		// Without Configuration Admin the configuration part of the update is skipped without
		// notice.
		if(configAdmin==null) {
			return;
		}
		for(int i=0;i<targetConfigs.length;i++) {
			try {
				// listConfigurations returns null when nothing matches the filter.
				Configuration[] configs=configAdmin.listConfigurations(targetConfigs[i].getFilter());
				if(configs==null) {
					continue;
				}
				String[] propNames=targetConfigs[i].getProps();
				for(int j=0;j<configs.length;j++) {
					for(int k=0;k<propNames.length;k++) {
						// Properties are read again for every name, so each name gets its own
						// update call that builds on the values the previous one stored.
						Dictionary properties=configs[j].getProperties();
						Object val=properties.get(propNames[k]);
						Object newVal;
						// Only String and String[] values are rewritten; missing values and other
						// types stay unchanged.
						if(val instanceof String) {
							newVal=updateIPs((String)val,updateInfo);
						}else
						if(val instanceof String[]) {
							newVal=updateIPs((String[])val,updateInfo);
						}else {
							continue;
						}
						properties.put(propNames[k],newVal);
						configs[j].update(properties);
					}
				}
			}catch(Exception e) {
				Activator.error("[Configurator] Failed to perform configuration update!",e);
			}
		}
	}

	/**
	* Getting missing IPs in SysProps
	* @param currIPs
	* @param config
	* @return IPs list
	*/
	private Collection getMissingIPsInSysProps(Collection currIPs, NetConfiguration config) {
		// Collects current IPs that are absent from a property's list; with no properties or no
		// current IPs nothing is missing.
		Set result=new HashSet();
		String[] sysProps=config.getSysProps();
		if(sysProps.length==0 || currIPs.size()==0) {
			return result;
		}
		for(int i=0;i<sysProps.length;i++) {
			String val=System.getProperty(sysProps[i]);
			if(val ==null || val.length()==0) {
				// An unset or empty property lacks every current IP, so the whole current list is
				// returned at once.
				return currIPs;
			}else {
				String[] valIPs=Util.split(val,LIST_SEPARATOR);
				Iterator it=currIPs.iterator();
				while(it.hasNext()) {
					String ip=(String)it.next();
					boolean found=false;
					for(int j=0;j<valIPs.length;j++) {
						if(ip.equals(valIPs[j])) {
							found=true;
							break;
						}
					}
					if(!found) {
						result.add(ip);
					}
				}
			}
		}
		return result;
	}

	/**
	* Getting obsolete IPs in SysProps
	* @param currIPs
	* @param config
	* @return IPs list
	*/
	private Collection getObsoleteIPsInSysProps(Collection currIPs, NetConfiguration config) {
		// Collects stored IPs that are no longer current; with no current IPs, every stored value
		// counts as obsolete.
		Set result=new HashSet();
		String[] sysProps=config.getSysProps();
		if(sysProps.length==0) {
			return result;
		}
		for(int i=0;i<sysProps.length;i++) {
			String val=System.getProperty(sysProps[i]);
			if(val !=null && val.length()!=0) {
				String[] valIPs=Util.split(val,LIST_SEPARATOR);
				for(int j=0;j<valIPs.length;j++) {
					if(!currIPs.contains(valIPs[j])) {
						result.add(valIPs[j]);
					}
				}
			}
		}

		return result;
	}

	/**
	* Getting missing IPs in configurations
	* @param currIPs
	* @param config
	* @return IPs list
	*/
	private Collection getMissingIPsInConfigs(Collection currIPs, NetConfiguration config) {
		// Same rule as for system properties, applied to the listed properties of every
		// configuration that matches each target filter.
		Set result=new HashSet();
		TargetConfiguration[] targetConfigs=config.getConfigurations();
		if(targetConfigs.length==0 || currIPs.size()==0) {
			return result;
		}
		ConfigurationAdmin configAdmin=null;
		synchronized(fieldsLock) {
			if(configAdminTracker!=null) {
				configAdmin=(ConfigurationAdmin)configAdminTracker.getService();
			}	
		}
		if(configAdmin==null) {
			return result;
		}
		for(int i=0;i<targetConfigs.length;i++) {
			Configuration[] configs=null;
			try {
				configs=configAdmin.listConfigurations(targetConfigs[i].getFilter());
			}catch(Exception e) {
				Activator.error("[Configurator] Failed to process configuration!",e);
			}
			if(configs!=null) {
				String[] propNames=targetConfigs[i].getProps();
				for(int j=0;j<configs.length;j++) {
					for(int k=0;k<propNames.length;k++) {
						Dictionary properties=configs[j].getProperties();
						Object val=properties.get(propNames[k]);
						String[] valIPs;
						if(val instanceof String) {
							valIPs=(((String)val).length()>0? Util.split((String)val,LIST_SEPARATOR) : new String[0]);
						}else
						if(val instanceof String[]) {
							valIPs=(String[])val;
						}else {
							continue;
						}
						if(valIPs.length==0) {
							// An empty stored list lacks every current IP, so the whole current
							// list is returned at once.
							return currIPs;
						}
						Iterator it=currIPs.iterator();
						while(it.hasNext()) {
							String ip=(String)it.next();
							boolean found=false;
							for(int p=0;p<valIPs.length;p++) {
								if(ip.equals(valIPs[p])) {
									found=true;
									break;
								}
							}
							if(!found) {
								result.add(ip);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	* Getting obsolete IPs in configurations
	* @param currIPs
	* @param config
	* @return IPs list
	*/
	private Collection getObsoleteIPsInConfigs(Collection currIPs, NetConfiguration config) {
		// Collects stored values from matching configurations that are not among the current IPs.
		Set result=new HashSet();
		TargetConfiguration[] targetConfigs=config.getConfigurations();
		if(targetConfigs.length==0) {
			return result;
		}
		ConfigurationAdmin configAdmin=null;
		synchronized(fieldsLock) {
			if(configAdminTracker!=null) {
				configAdmin=(ConfigurationAdmin)configAdminTracker.getService();
			}	
		}
		if(configAdmin==null) {
			return result;
		}
		for(int i=0;i<targetConfigs.length;i++) {
			Configuration[] configs=null;
			try {
				configs=configAdmin.listConfigurations(targetConfigs[i].getFilter());
			}catch(Exception e) {
				Activator.error("[Configurator] Failed to process configuration!",e);
			}
			if(configs!=null) {
				String[] propNames=targetConfigs[i].getProps();
				for(int j=0;j<configs.length;j++) {
					for(int k=0;k<propNames.length;k++) {
						Dictionary properties=configs[j].getProperties();
						Object val=properties.get(propNames[k]);
						String[] valIPs;
						if(val instanceof String) {
							valIPs=(((String)val).length()>0? Util.split((String)val,LIST_SEPARATOR) : new String[0]);
						}else
						if(val instanceof String[]) {
							valIPs=(String[])val;
						}else {
							continue;
						}
						for(int p=0;p<valIPs.length;p++) {
							if(!currIPs.contains(valIPs[p])) {
								result.add(valIPs[p]);
							}
						}
					}
				}
			}
		}
		return result;
	}


	/**
	* Perform bundle actions
	* @param config
	*/
	private void doBundleActions(NetConfiguration config) {
		// bc is copied under the lock so a concurrent stop cannot null it while the bundles are
		// read.
		BundleContext bc;
		synchronized(fieldsLock) {
			bc=this.bc;
		}
		if(bc==null) {
			return;
		}
		Bundle[] bundles=bc.getBundles();
		if(config.getAction()==NetConfiguration.ACTION_NONE) {
			return;
		}
		String[] targetBundles=config.getBundleSymbolicNames();
		for(int i=0;i<targetBundles.length;i++) {
			String targetSymbolicName=targetBundles[i];
			if(targetSymbolicName==null){
				continue;
			}
			Bundle targetBundle=null;
			// Only the first installed bundle with the wanted symbolic name is acted on.
			for(int j=0;j<bundles.length;j++) {
				if(targetSymbolicName.equals(bundles[j].getSymbolicName())) {
					targetBundle=bundles[j];
					break;
				}
			}
			if(targetBundle==null) {
				continue;
			}
			try {
				doBundleAction(targetBundle,config.getAction());
			}catch(Exception e) {
				Activator.error("[Configurator] Failed to perform bundle action!",e);
			}
		}
	}
	
	/**
	 * The state checks skip starts of bundles that are already starting or active and stops of
	 * bundles that are not running; uninstalled bundles and action values other than ACTION_START,
	 * ACTION_STOP and ACTION_RESTART are ignored.
	 */
	private void doBundleAction(Bundle bundle, int action) throws BundleException {
		if(Activator.debug) 
			Activator.debug("[Configurator] doBundleAction: "+bundle+"; action: "+action);
		int state=bundle.getState();
		if(state==Bundle.UNINSTALLED) 
			return;
		
		switch(action){
			case NetConfiguration.ACTION_START : {
				if(!(state==Bundle.STARTING || state==Bundle.ACTIVE)){
					bundle.start();
				}
				break;
			}
			case NetConfiguration.ACTION_STOP : {
				if(!(state==Bundle.INSTALLED || state==Bundle.RESOLVED || state==Bundle.STOPPING)){
					bundle.stop();
				}
				break;
			}
			case NetConfiguration.ACTION_RESTART : {
				if(!(state==Bundle.INSTALLED || state==Bundle.RESOLVED || state==Bundle.STOPPING)){
					bundle.stop();
				}
				// A restart stops the bundle only if it was starting or active, but always starts
				// it.
				bundle.start(); // start all restarted bundles 
				break;
			}
		}
	}

	/**
	* Perform updates addresses producing new IPs for different configurations
	* @param ips
	* @param updateInfo
	* @return new IPs
	*/
	private static String updateIPs(String ips, NetUpdateInfo updateInfo) {
		// An empty string is treated as an empty list rather than split. Example: "A,C" with the
		// removal [C] becomes "A", and with the addition [B] becomes "A,C,B".
		String[] currIPs=(ips.length()>0? Util.split(ips,LIST_SEPARATOR) : new String[0]);
		String[] newIPs=updateIPs(currIPs,updateInfo);
		StringBuffer sb=new StringBuffer();
		boolean first=true;
		for(int i=0;i<newIPs.length;i++) {
			if(!first) {
				sb.append(LIST_SEPARATOR);
			}else {
				first=false;
			}
			sb.append(newIPs[i]);
		}

		return sb.toString();
	}

	/**
	* Perform update addresses producing new IPs in different configs
	* @param ips
	* @param updateInfo
	* @return new IPs
	*/
	private static String[] updateIPs(String[] ips, NetUpdateInfo updateInfo) {
		// Keeps the existing order; added IPs are appended unless already present, and a removal
		// drops only the first occurrence of each IP.
		List result=new ArrayList();
		for(int i=0;i<ips.length;i++) {
			result.add(ips[i]);
		}
		String[] changedIPs=updateInfo.getIPs();
		for(int i=0;i<changedIPs.length;i++) {
			if(updateInfo.isIPsAdded()) {
				if(!result.contains(changedIPs[i])) {
					result.add(changedIPs[i]);
				}
			}else {
				result.remove(changedIPs[i]);
			}
		}
		return (String[])result.toArray(new String[result.size()]);
	}
	
	/**
	* Filtering network configurations
	* @param configs
	* @param ifaceName
	* @return NetConfiguration[]
	*/
	private static NetConfiguration[] filterConfigurations(NetConfiguration[] configs, String ifaceName) {
		// Keeps a configuration that names no interfaces, or whose interfaces include an empty
		// entry or the event's adapter name; a null name matches only those first two cases.
		List result=new ArrayList();
		for(int i=0;i<configs.length;i++) {
			String[] interfaces=configs[i].getInterfaces();
			if(interfaces.length==0) {
				result.add(configs[i]);
			}else {
				for(int j=0;j<interfaces.length;j++) {
					String iface=interfaces[j];
					if(iface.length()==0 || iface.equals(ifaceName)) {
						result.add(configs[i]);
						break;
					}
				}
			}
		}
		return (NetConfiguration[])result.toArray(new NetConfiguration[result.size()]);
	}
	
	/**
	* Getting configuration adapters
	* @param config
	* @param adapters
	* @return NetworkAdapter[]
	*/
	private static NetworkAdapter[] getAdaptersForConfig(NetConfiguration config, NetworkAdapter[] adapters) {
		// Uses the same matching rule as filterConfigurations, against adapter names, and returns
		// the given array itself when the configuration names no interfaces.
		String[] interfaces=config.getInterfaces();
		if(interfaces.length==0) {
			return adapters;
		}
		List result=new ArrayList();
		for(int i=0;i<adapters.length;i++) {
			String adapterIface=adapters[i].getName();
			for(int j=0;j<interfaces.length;j++) {
				String iface=interfaces[j];
				if(iface.length()==0 || iface.equals(adapterIface)) {
					result.add(adapters[i]);
					break;
				}
			}
		}
		return (NetworkAdapter[])result.toArray(new NetworkAdapter[result.size()]);
	}
	
	/**
	* Getting IPs list 
	* @param adapter
	* @return IPs list
	*/
	private static String[] getIPs(NetworkAdapter adapter) {
		// Connections whose status has no IP entry add nothing.
		List result=new ArrayList();
		Iterator it=adapter.getConnections().iterator();
		while(it.hasNext()) {
			NetworkConnection conn=(NetworkConnection)it.next();
			String ip=(String)conn.getCurrentStatus().get("IP");
			if(ip!=null) {
				result.add(ip);
			}
		}
		return (String[])result.toArray(new String[result.size()]);
	}
	
	/**
	 * Single-use worker: once it has drained its queue it refuses new work, and the caller creates
	 * a replacement.
	 */
	private static class ConfiguratorThread extends Thread {
		private List queue;
		private boolean running;
		private final Configurator configurator;
		public ConfiguratorThread(Configurator configurator) {
			super("Network Configurator");
			this.configurator=configurator;
			queue=new ArrayList();
			running=true;
		}

		/**
		 * Emptiness is checked and running is cleared under the same lock enqueueUpdates uses, so
		 * each batch is either queued before the thread exits or refused, and never lost.
		 */
		public void run() {
			while(isRunning()) {
				NetUpdateInfo updateInfo;
				synchronized(queue) {
					if(queue.size()==0) {
						running=false;
						return;
					}
					updateInfo=(NetUpdateInfo)queue.remove(0);
				}

				try {
					// Applies system properties, then configurations, then bundle actions, all
					// under updatesLock, so initial updates are never computed from half-applied
					// values.
					synchronized(configurator.updatesLock) {
						configurator.doUpdateSysProps(updateInfo);
						configurator.doUpdateConfigurations(updateInfo);
						configurator.doBundleActions(updateInfo.getConfiguration());
					}
				}catch(Exception e) {
					// A failure is logged and the thread moves on to the next update.
					Activator.error("[Configurator] Failed to process update!",e);
				}
			}
		}

		private boolean isRunning() {
			boolean running;
			synchronized(queue) {
				running=this.running;
			}
			return running;
		}

		/**
		 * Clearing the queue drops pending updates; the loop ends at its next isRunning check.
		 */
		public void stopRunning() {
			synchronized(queue) {
				running=false;
				queue.clear();
			}
		}
		
		/**
		 * Returning false tells the caller this thread has stopped and the batch was not taken.
		 */
		public boolean enqueueUpdates(List updateInfos) {
			synchronized(queue) {
				if(!running) {
					return false;
				}
				queue.addAll(updateInfos);
				return true;
			}
		}
	}
}
