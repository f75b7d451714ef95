package eltabex.domain.signals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helpers for signal connections.
 */
public class Util {
	/** The output pin of the source with the name, or null. */
	public static IOutPin getPin(ISignalSource source, String name) {
		// This is a linear search that returns the first pin with an equal name. A later pin with
		// the same name is never found.
		for (IOutPin pin : source.getOutputPins())
			if (pin.getName().equals(name)) return pin;
		return null;
	}

	/** The input pins of the sinks. */
	public static Collection<IInPin> getInputPins(Iterator<? extends ISignalSink> sinks) {
		List<IInPin> pins = new ArrayList<>();
		while (sinks.hasNext()) {
			IInPin pin = sinks.next().getInputPin();
			// Sinks without an input pin are skipped, so the result can be shorter than the sinks
			// given.
			if (pin != null) pins.add(pin);
		}
		return pins;
	}

	/**
	 * Whether connecting the sink's input to the source would make a loop: the source takes its
	 * input, directly or through other sinks, from the sink.
	 */
	public static boolean containsCycle(ISignalSink sink, Object source) {
		// An identity set tells objects apart by reference even if they override equals.
		return dependsOn(source, sink, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	private static boolean dependsOn(Object obj, ISignalSink sink, Set<Object> visited) {
		// Reaching the sink means the source depends on it.
		if (obj == sink) return true;
		// Non-sinks end a branch. An object seen before returns false, so loops elsewhere in the
		// graph cannot recurse forever.
		if (!(obj instanceof ISignalSink) || !visited.add(obj)) return false;
		IInPin pin = ((ISignalSink)obj).getInputPin();
		if (pin == null) return false;
		for (ISignalSource src : pin.getConnectedSources())
			if (dependsOn(src, sink, visited)) return true;
		return false;
	}
}
