package melvotra.cad.bim;

/**
 * The predefined types of IFC transport elements.
 */
public enum BIMTransportType
{
    /**
     * UNKNOWN is not an IFC value. USERDEFINED and NOTDEFINED follow the IFC enumeration.
     */
    UNKNOWN,
    ELEVATOR,
    ESCALATOR,
    MOVINGWALKWAY,
    CRANEWAY,
    LIFTINGGEAR,
    USERDEFINED,
    NOTDEFINED
}
