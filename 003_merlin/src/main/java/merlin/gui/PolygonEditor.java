/*
 * Provides a Swing panel for entering a polygon's vertices as rows in an embedded PointListEditor,
 * which holds all point data; most public methods pass straight through to it. Points come in from
 * an IPolygon or a Point3d array through load, go out through savePolygon or savePoints, and
 * validateData checks them before they are used. The checks are the base panel's, then no empty
 * cells, then at least three points in polygon mode, then coplanarity within 1e-6 when the Z
 * column is shown.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.Intl;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;

public class PolygonEditor extends guiPanel {

	private final PointListEditor d_pointEditor;
	/**
	 * Set once in the constructor; when true, validateData requires at least three points, and the
	 * same flag is handed to the PointListEditor.
	 */
	private boolean d_isPolygon;

	public PolygonEditor(boolean showZ, int options, boolean isPolygon) {
		super(new GridBagLayout());

		d_isPolygon = isPolygon;
		
		setMinimumSize(new Dimension(350, 180));
		
		d_pointEditor = new PointListEditor(d_isPolygon, showZ, options, true);
		GridBagUtil.add(this, d_pointEditor, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
	}
	
	public int getNumSides() {
		return d_pointEditor.getNumPoints();
	}
	
	public String getGeomName() {
		return Intl.intl("Polygon");
	}
	
	public guiPanel getPanel() {
		return this;
	}

	/**
	 * Appends rather than overwrites, because the index passed is the current point count, one
	 * past the last existing row.
	 */
	public void addPoint(Point3d point) {
		d_pointEditor.setPoint(point, d_pointEditor.getNumPoints());
	}


	/**
	 * Checks run in a fixed order and stop at the first failure, so at most one error dialog
	 * appears, and none when showWarn is false.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		
		Point3d[] points = getPoints();
		
		// getPoints passes on a null from the point editor's save, which is reported here as empty
		// cells.
		if (points == null) {
			error(showWarn, Intl.intl("Empty cells are not permitted."));
			return false;
		}

		if (d_isPolygon && points.length < 3) {
			error(showWarn, Intl.intl("Polygons must have at least 3 points."));
			return false;
		}
		
		// With the Z column hidden there is no coplanarity check, so any point set that passes the
		// count check is accepted.
		if (d_pointEditor.getShowZ()) {
			// A non-empty result is passed to markRows, so the offending rows can be highlighted;
			// an empty array means every point lies within the 1e-6 tolerance.
			final int non[] = Util3D.getNonCoplanar(1e-6, points);
			if (non.length > 0) {
				// Rows are only marked when the caller allows the editor to be changed, but the
				// error still applies either way.
				if (allowModify) {
					d_pointEditor.markRows(non);
				}
				error(showWarn, Intl.intl("All points must be coplanar."));
				return false;
			}
		}

		return true;
	}

	private void error(boolean show, String msg) {
		if (show) {
			JOptionPane.showMessageDialog(guiUtil.getWindow(this), msg, Intl.intl("Invalid Polygon"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Converts the editor's list to an array, keeping null so that callers can tell empty cells
	 * apart from an empty table.
	 */
	private Point3d[] getPoints() {
		final List<Point3d> points = d_pointEditor.save();
		if (points == null) {
			return null;
		}
		return points.toArray(new Point3d[points.size()]);
	}

	/**
	 * A null polygon clears the table; otherwise only loop 0 is read, so any inner loops would be
	 * dropped.
	 */
	public void load(IPolygon polygon) {
		if (polygon == null) {
			d_pointEditor.load(Collections.EMPTY_LIST);			
			return;
		}
		
		// assume no inner loops
		assert(polygon.getNumLoops() == 1);
		
		final Point3d[] points = PolyUtil.getLoop(polygon, 0, false);
		load(points);		
	}
	
	public void load(Point3d[] points) {
		if (points == null) {
			d_pointEditor.load(Collections.EMPTY_LIST);
			return;
		}
		
		d_pointEditor.load(Arrays.asList(points));		
	}

	/**
	 * Both an empty table and a null from the editor give a null polygon instead of a degenerate
	 * one.
	 */
	public IPolygon savePolygon() {
		final Point3d[] points = getPoints();
		if (points == null || points.length == 0) {
			return null;
		}
		
		return PolyUtil.newPoly(points);
	}

	public Point3d[] savePoints() {
		final Point3d[] points = getPoints();
		return points;
	}
	
	
	public TableModel getModel() {
		return d_pointEditor.getModel();
	}

	public void setPoint(Point3d newPoint, int index) {
		d_pointEditor.setPoint(newPoint, index);
	}
	
	public void addPoint(Point3d newPoint, int index) {
		d_pointEditor.addPoint(newPoint, index);
	}
	
	public void removePoint(int index) {
		d_pointEditor.removePoint(index);
	}
	
	public void selectRow(int index) {
		d_pointEditor.selectRow(index);		
	}
	
	public void clearSelection() {
		d_pointEditor.clearSelection();		
	}

	public ListSelectionModel getSelectionModel() {
		return d_pointEditor.getSelectionModel();
	}

	public int[] getSelectedRows() {
		return d_pointEditor.getSelectedRows();
	}

	/**
	 * Returns the embedded PointListEditor.
	 * 
	 * @return the embedded PointListEditor
	 */
	public PointListEditor getPointListEditor() {
		return d_pointEditor;
	}
}
