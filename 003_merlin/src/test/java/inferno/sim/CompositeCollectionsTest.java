package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The view of several collections as one, as the geometry writer groups the model's objects.
 */
class CompositeCollectionsTest {

	/** A collection that grows after the view was counted counts again in the view's size. */
	@Test
	void sizeCountsAChangeMadeToACollection() {
		List<Integer> first = new ArrayList<>(Arrays.asList(1, 2)), second = new ArrayList<>(Arrays.asList(3));
		Collection<Integer> view = new CompositeCollections<>(first, second);
		assertEquals(3, view.size());
		second.add(4);
		assertEquals(4, view.size());
	}

	/** Removing through the view's iterator removes the element it just returned, also the last of a collection. */
	@Test
	void iteratorRemovesTheLastElementOfEachCollection() {
		List<Integer> first = new ArrayList<>(Arrays.asList(1, 2)), second = new ArrayList<>(Arrays.asList(3, 4));
		for (Iterator<Integer> it = new CompositeCollections<>(first, second).iterator(); it.hasNext();) {
			if (it.next() % 2 == 0) it.remove();
		}
		assertEquals(Arrays.asList(1), first);
		assertEquals(Arrays.asList(3), second);
	}
}
