package melvotra.geometry.manip;

/**
 * Thrown when a handle cannot move its geometry to the requested place.
 */
public class ManipException extends Exception
{
    /**
     * Serialization version; changing it rejects streams written with the old value.
     */
    static final long serialVersionUID = 1L;

    public ManipException()
    {
        super();
    }

    public ManipException(String message)
    {
        super(message);
    }
}
