package melvotra.cad.bim;

/**
 * The kinds of building model (IFC) products, named as the IFC entities without their "Ifc"
 * prefix, with the entity hierarchy. Imported objects keep their kind, so constants are only
 * appended.
 */
public enum BIMType
{
    /**
     * UNKNOWN and Product are roots with a null parent. UNKNOWN therefore descends from nothing
     * but itself.
     */
    UNKNOWN( null ),
    Product( null ),
    /**
     * A parent must be declared above its children, because a forward reference to an enum
     * constant in these arguments does not compile.
     */
    Element( Product ),
    BuildingElement( Element ),
    Beam( BuildingElement ),
    BuildingElementProxy( BuildingElement ),
    Chimney( BuildingElement ),
    Column( BuildingElement ),
    Covering( BuildingElement ),
    CurtainWall( BuildingElement ),
    Door( BuildingElement ),
    DoorStandardCase( Door ),
    Footing( BuildingElement ),
    Member( BuildingElement ),
    Pile( BuildingElement ),
    Plate( BuildingElement ),
    Railing( BuildingElement ),
    Ramp( BuildingElement ),
    RampFlight( BuildingElement ),
    Roof( BuildingElement ),
    ShadingDevice( BuildingElement ),
    Slab( BuildingElement ),
    Stair( BuildingElement ),
    StairFlight( BuildingElement ),
    Wall( BuildingElement ),
    WallStandardCase( Wall ),
    Window( BuildingElement ),
    WindowStandardCase( Window ),
    CivilElement( Element ),
    DistributionElement( Element ),
    DistributionFlowElement( DistributionElement ),
    FlowTerminal( DistributionFlowElement ),
    FlowSegment( DistributionFlowElement ),
    ElementAssembly( Element ),
    FeatureElement( Element ),
    FeatureElementAddition( FeatureElement ),
    ProjectionElement( FeatureElementAddition ),
    FeatureElementSubtraction( FeatureElement ),
    OpeningElement( FeatureElementSubtraction ),
    OpeningStandardCase( OpeningElement ),
    VoidingFeature( FeatureElementSubtraction ),
    FurnishingElement( Element ),
    Furniture( FurnishingElement ),
    SystemFurnitureElement( FurnishingElement ),
    GeographicElement( Element ),
    TransportElement( Element ),
    VirtualElement( Element ),
    SpatialElement( Product ),
    SpatialStructureElement( SpatialElement ),
    Building( SpatialStructureElement ),
    BuildingStorey( SpatialStructureElement ),
    Site( SpatialStructureElement ),
    Space( SpatialStructureElement ),
    Annotation( Product ),
    Grid( Product ),
    Proxy( Product );

    private final BIMType d_parent;

    private BIMType( BIMType parent ) {
        d_parent = parent;
    }

    public BIMType getParent() {
        return d_parent;
    }

    /**
     * True when this kind is the given one or one of its descendants.
     */
    public boolean isDescendentOf( BIMType ancestor ) {
        // This walks parent links up to a root. The chain ends because parents are always declared
        // earlier. Example: DoorStandardCase, Door, BuildingElement, Element, Product.
        for( BIMType t = this; t != null; t = t.d_parent ) {
            if( t == ancestor )
                return true;
        }
        return false;
    }

    /**
     * True when the given kind is this one or one of its descendants.
     */
    public boolean isAncestorOf( BIMType descendent ) {
        // A null argument throws NullPointerException, whereas isDescendentOf(null) returns false.
        return descendent.isDescendentOf( this );
    }
}
