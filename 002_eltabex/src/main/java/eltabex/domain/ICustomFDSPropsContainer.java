package eltabex.domain;

import java.util.Collection;

/**
 * An object that writes FDS records that may carry extra user keywords.
 */
public interface ICustomFDSPropsContainer {
	/** Adds the record types (e.g. "OBST") this object writes. */
	public void getCustomFDSTypes(Collection<String> recTypes);

	/** The extra keywords of one record type. */
	public CustomFDSProps getCustomFDSProps(String recType);

	public void setCustomFDSProps(String recType, CustomFDSProps props);
}
