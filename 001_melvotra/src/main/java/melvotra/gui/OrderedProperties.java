package melvotra.gui;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A copy of properties (with their defaults) that stores its keys in sorted order, so saved
 * preference files are stable and easy to read.
 */
public class OrderedProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	public OrderedProperties(Properties props)
	{
		// Copies the keys and values of props and its defaults into this table.
		// stringPropertyNames skips any entry whose key or value is not a String.
		for (String key : props.stringPropertyNames())
			super.put(key, props.getProperty(key));
	}

	@Override
	public synchronized Enumeration<Object> keys()
	{
		// A sorted copy. The TreeSet needs keys that compare with each other, which holds while
		// every key is a String.
		return Collections.enumeration(new TreeSet<>(super.keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet()
	{
		// Changes made to the returned set never reach this table.
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> e : super.entrySet())
			sorted.put(e.getKey(), e.getValue());
		return Collections.synchronizedSet(sorted.entrySet());
	}
}
