package melvotra.geometry;

/**
 * A volume that a search structure can bound its entries by.
 */
public interface ISearchVol
{
}
