package inferno.data2;

/** Marker interface for animation sources - some object or thing which defines its
 * rendering shape
 */
public interface IAnimSrc
{
}
