package merlin.mv.displays;

/** This interface is implemented by displays that are configured 
 *  through a props object. */
public interface IPropsDisplay<PropType> {
    public void setProps(PropType props);
    
    /**
     * Returns the display these props configure.
     */
    public IMerlinDisplay getDisplay();
}
