/*
 * Parses one target configuration string of ';'-separated name=value elements into a filter string
 * and a list of property names. The constructor does all the validation. It throws
 * ConfigurationException for a malformed element, an unknown name, a missing filter or a missing
 * prop. As a result, a constructed object always has a non-null filter and at least one property
 * name.
 */
package com.zalnoren.mbs.impl.network.configurator;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;

/**
 *         Represents a target configuration specified as a configuration
 *         attribute of the Network Configurator.
 */
public class TargetConfiguration {
	// Configuration properties
	private static final String PROP_FILTER = "filter";
	private static final String PROP_PROPNAME = "prop";

	private static final String LIST_SEPARATOR = ";";

	private static final char EQUAL_SIGN = '=';

	private final String filter;
	private final String[] props;

	/**
	 * Creates a target configuration represented by the specified value.
	 * 
	 * @param value The value of a configuration attribute encapsulating an entire target configuration
	 * @throws org.osgi.service.cm.ConfigurationException if the configuration
	 *                                                    attribute is in unrecognizable format
	 */
	public TargetConfiguration(String value) throws ConfigurationException {
		String[] elems = Util.split(value, LIST_SEPARATOR);

		String filter = null;
		List propnames = new ArrayList();

		String elem;
		String name, val;
		int i, nameEnd;
		for (i = 0; i < elems.length; i++) {
			elem = elems[i];
			// Splits at the first '=', so the value may itself contain '='. In
			// 'filter=(objectClass=Foo)' the name is 'filter' and the value is
			// '(objectClass=Foo)'.
			nameEnd = elem.indexOf(EQUAL_SIGN);
			if (nameEnd < 0) {
				throw new ConfigurationException(null, "Unrecognized element in configuration attribute: '" + elem + "'");
			}
			name = elem.substring(0, nameEnd).trim();
			val = elem.substring(nameEnd + 1).trim();
			// An empty element from a stray ';' has no '=' and already fails above. Here, inputs
			// such as ' = x' or 'prop= ' fail after trimming.
			if (name.length() == 0 || val.length() == 0) {
				throw new ConfigurationException(null, "Incorrect format for configuration element: '" + elem + "'");
			}

			if (PROP_FILTER.equals(name)) {
				// A repeated filter element overwrites the earlier one, while repeated prop
				// elements are all kept in order.
				filter = val;
			} else if (PROP_PROPNAME.equals(name)) {
				propnames.add(val);
			} else {
				throw new ConfigurationException(null, "Unrecognized property for configuration element: '" + name + "'");
			}
		}

		// For example, 'filter=(a=b); prop=x; prop=y' passes both checks and gives filter '(a=b)'
		// and props {"x", "y"}.
		if (filter == null) {
			throw new ConfigurationException(null, "Property '" + PROP_FILTER + "' is required for configuration descriptor: " + value);
		}
		if (propnames.size() == 0) {
			throw new ConfigurationException(null, "Configuration descriptor should contain at least one property: " + value);
		}

		this.filter = filter;
		this.props = (String[]) propnames.toArray(new String[propnames.size()]);
	}

	/**
	 * Returns the filter string of this configuration.
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Returns the list with service property names modified if a registred service
	 * satisfies this configuration.
	 */
	public String[] getProps() {
		return props;
	}
}
