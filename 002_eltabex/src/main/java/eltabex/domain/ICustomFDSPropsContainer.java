package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An object that writes FDS records that may carry extra user keywords.
 */
public interface ICustomFDSPropsContainer {
	/** Adds the record types (e.g. "OBST") this object writes. */
	public void getCustomFDSTypes(Collection<String> recTypes);

	/** The record types this object writes. */
	default List<String> getCustomFDSTypes() {
		List<String> types = new ArrayList<>();
		getCustomFDSTypes(types);
		return types;
	}

	/** The extra keywords of one record type. */
	public CustomFDSProps getCustomFDSProps(String recType);

	/**
	 * Sets the extra keywords of one record type.
	 */
	public void setCustomFDSProps(String recType, CustomFDSProps props);

	/** The extra keywords of the (first) record type the object writes. */
	default CustomFDSProps getCustomFDSProps() {
		List<String> types = new ArrayList<>();
		getCustomFDSTypes(types);
		// With no record types there is nothing to look up, so the shared EMPTY props are given
		// back.
		return types.isEmpty() ? CustomFDSProps.EMPTY : getCustomFDSProps(types.get(0));
	}

	/** Sets the extra keywords of the (first) record type the object writes. */
	default void setCustomFDSProps(CustomFDSProps props) {
		List<String> types = new ArrayList<>();
		getCustomFDSTypes(types);
		// An object that writes no record types ignores the call.
		if (!types.isEmpty()) setCustomFDSProps(types.get(0), props);
	}
}
