/*
 * Wraps a Material so hash-based maps and sets compare it by content rather than by Material's
 * identity-only equals. Two wrappers match when name and attributes are equal and width and height
 * agree within 1e-12. The hash is computed once, at construction, so later edits to the wrapped
 * material do not change it.
 */
package merlin.data.material;

public class HashMaterial
{
	public final Material mat;
	public final int hashCode;
	
	public HashMaterial(Material mat)
	{
		this.mat = mat;
		this.hashCode = pseudoHashCode(mat);
	}
	
	@Override public boolean equals(Object obj)
	{
		return obj == this || mat == obj ||
			obj instanceof HashMaterial && pseudoEquals(((HashMaterial)obj).mat, mat) ||
			obj instanceof Material && pseudoEquals((Material)obj, mat);
	}
	
	@Override public int hashCode()
	{ return hashCode; }
	
	private static boolean pseudoEquals(Material mat1, Material mat2)
	{
		return mat2 == mat1 || mat2 != null &&
			mat1.getName().equals(mat2.getName()) &&
			mat1.getWidth().epsilonEquals(mat2.getWidth(), 1.0e-12) &&
			mat1.getHeight().epsilonEquals(mat2.getHeight(), 1.0e-12) &&
			mat1.getAttributes().equals(mat2.getAttributes());
	}
	
	private static int pseudoHashCode(Material mat)
	{
		return mat.getName().hashCode() +
			mat.getWidth().hashCode() +
			mat.getHeight().hashCode() +
			mat.getAttributes().hashCode();
	}
}
