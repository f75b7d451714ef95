package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.bridge.BridgeList;

/**
 * Finds the flow losses of HVAC nodes.
 */
public class HvacUtil {
	/** The losses at the node from or into the duct. */
	public static List<HvacDuctLoss> getDuctLosses(BridgeList bridges, HvacNode node, HvacDuct duct) {
		List<HvacDuctLoss> result = new ArrayList<>();
		for (Object obj : bridges.flatten()) {
			if (!(obj instanceof HvacDuctLoss)) continue;
			HvacDuctLoss loss = (HvacDuctLoss)obj;
			// Matches by identity: the loss must sit at this very node and name the duct on either
			// of its two sides.
			if (loss.node == node && (loss.duct1 == duct || loss.duct2 == duct)) result.add(loss);
		}
		return result;
	}
}
