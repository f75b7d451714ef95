package merlin.mv.tools;

import java.util.Observable;
import java.util.Observer;

import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.SnapMode;

/**
 * <code>MerlinTool</code> extends {@link AMerlinTool} with additional
 * support for {@link MerlinProps}.
 * 
 * @see AMerlinTool
 * @see MerlinProps
 */
public class MerlinTool<PropType extends MerlinProps>
	extends AMerlinTool
	implements Observer
{
	/**
	 * Props are held through a weak reference registered with this tool as observer, so props()
	 * can return null once they are released.
	 */
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<PropType>(this);
	
	// prop change callbacks for subclasses
	
	/** invoked when user first installs new props */
	protected void propsChanged(PropType newProps) {}
	
	/** invoked when new props issue a notification */
	protected void propsChanged(PropType props, Object arg) {}
	
	public MerlinTool(ModelView mv)
	{
		this(mv, null);
	}
	
	public MerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func)
	{
		super(mv, func);
		
		setSnapInfo(SnapMode.ANY, null);
	}
	
	/**
	 * The subclass hook runs only when set reports that the props really changed.
	 */
	public void setProps(PropType props)
	{
		if (d_props.set(props))
			propsChanged(props);
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		// The unchecked cast assumes only the current props notify this observer.
		propsChanged((PropType)o, arg);
	}
	
	public PropType props()
	{
		return d_props != null ? d_props.val() : null;
	}
	
	protected boolean isOrthoView()
	{
		return getView().getCamera() instanceof OrthoCamera;
	}
}
