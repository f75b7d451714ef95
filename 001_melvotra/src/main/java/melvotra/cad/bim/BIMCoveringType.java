package melvotra.cad.bim;

/**
 * The predefined types of IFC coverings.
 */
public enum BIMCoveringType
{
    /**
     * UNKNOWN is not an IFC value. USERDEFINED and NOTDEFINED follow the IFC enumeration.
     */
    UNKNOWN,
    CEILING,
    FLOORING,
    CLADDING,
    ROOFING,
    MOLDING,
    SKIRTINGBOARD,
    INSULATION,
    MEMBRANE,
    SLEEVING,
    WRAPPING,
    USERDEFINED,
    NOTDEFINED
}
