package inferno.data2;

import java.io.Serializable;

import melvotra.util.theUtil;

/** Defines a directed connection from one Node to another */
public class EdgeData implements Serializable
{
  /** Serial version id */
  static final long serialVersionUID = 1L;

  /** A normal connection edge */
  public static final int EDGE_NORMAL = 0;
  /** A door edge */
  public static final int EDGE_DOOR = 1;
  /** An exit door edge */
  public static final int EDGE_EXIT_DOOR = 3;
  /** A boundary edge */
  public static final int EDGE_BOUNDARY = 4;


  /** The node this edge goes to */
  public final ANode node;

  /** The type of edge - see {@link #EDGE_NORMAL}, {@link #EDGE_DOOR}, etc. */
  public final int type;


  /** Creates a new EdgeData */
  public EdgeData()
  {
    // A null node with the normal type gives a placeholder edge.
    this(null, EDGE_NORMAL);
  }

  /** Creates a new EdgeData
   *  @param node - the ANode this edge goes to
   *  @param type - the type of edge
   */
  public EdgeData(ANode node, int type)
  {
    this.node = node;
    this.type = type;
  }

  @Override
  public int hashCode()
  {
    // Stays consistent with equals, which compares the node by identity and the type by value.
    return theUtil.hashCode(node) + type;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof EdgeData)) return false;
    EdgeData ed = (EdgeData)obj;
    // Nodes are compared by reference, so two edges are equal only when they point at the same
    // ANode instance.
    return node == ed.node
        && type == ed.type;
  }

}
