/*
 * Lets the user pick one compressor from a list and, when settings are shown, edit its quality,
 * data rate and key-frame interval. Each setting field is enabled only when the selected
 * compressor supports that setting. This is worked out again on every combo change and in load.
 * load copies a compressor's values into the fields. save writes the fields back into the selected
 * compressor, only for the settings it supports, and returns it. validateData checks the three
 * fields in turn.
 */
package melvotra.gui.video;

import java.awt.Window;
import java.util.List;

import javax.swing.DefaultListCellRenderer;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IntVR;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

/**
 * Chooses a video compressor of a container type and its settings (quality, data rate, key
 * frames), where the compressor supports them.
 */
public class VideoCompressorDlg extends guiDialog
{
	private static final long serialVersionUID = 1L;

	private final guiComboBox<IVideoCompressor> d_combo;
	/**
	 * Quality starts at 0.75 and is accepted only between 0 and 1.
	 */
	private final ValueField<Double> d_quality = ValueFields.doubleFld(0.75, melvotra.util.DoubleVR.between(0, 1, true, true));
	/**
	 * The data rate is a unitless UnitDouble that must lie above 0.
	 */
	private final ValueField<UnitDouble> d_dataRate = ValueFields.udFld(UnitDoubleVR.above(0, Unit.ONE, true), Unit.ONE);
	/**
	 * The key-frame interval starts at 15 and is bounded below by 1.
	 */
	private final ValueField<Integer> d_keyframes = ValueFields.intFld(15, IntVR.above(1, true));

	/** @param showSettings show the settings of the compressor, besides the choice */
	public VideoCompressorDlg(Window owner, String title, IVideoCompressors.Type type,
		List<IVideoCompressor> compressors, boolean showSettings)
	{
		super(owner, title, OK | CANCEL);
		d_combo = new guiComboBox<>(compressors);
		d_combo.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Lists each compressor by its DESCRIPTION value instead of by its toString.
				if (value instanceof IVideoCompressor)
					setText(((IVideoCompressor) value).get(IVideoCompressor.DESCRIPTION));
				return this;
			}
		});
		// Choosing another compressor re-enables only the fields that this compressor supports.
		d_combo.addActionListener(e -> updateEnabled());

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		// The container type fills the %s of the translated label.
		gb.addRow(String.format(Intl.intl("%s Compressor:"), type), d_combo, 1.0);
		// When settings are hidden the fields are not shown, yet save still writes their values
		// (the defaults or those loaded) into each supported setting.
		if (showSettings)
		{
			gb.addRow(Intl.intl("Quality (0 to 1):"), d_quality);
			gb.addRow(Intl.intl("Data Rate (bits/s):"), d_dataRate);
			gb.addRow(Intl.intl("Key Frame Interval:"), d_keyframes);
		}
		gb.finalizeRows();
	}

	private void updateEnabled()
	{
		IVideoCompressor c = d_combo.getSelectedItem();
		d_quality.setEnabled(c != null && c.isSupported(IVideoCompressor.QUALITY));
		d_dataRate.setEnabled(c != null && c.isSupported(IVideoCompressor.DATARATE));
		d_keyframes.setEnabled(c != null && c.isSupported(IVideoCompressor.KEYFRAME_INTERVAL));
	}

	/** Shows the compressor (one of the list) and its settings. */
	public void load(IVideoCompressor compressor)
	{
		// A null compressor leaves the selection and the fields as they are, but the enabled state
		// is still refreshed below.
		if (compressor != null)
		{
			d_combo.setSelectedItem(compressor);
			// Quality is kept as a UnitDouble; its plain number in Unit.ONE fills the double
			// field, and save wraps it back in the same unit.
			d_quality.setValue(compressor.get(IVideoCompressor.QUALITY).getValue(Unit.ONE));
			d_dataRate.setValue(compressor.get(IVideoCompressor.DATARATE));
			d_keyframes.setValue(compressor.get(IVideoCompressor.KEYFRAME_INTERVAL));
		}
		updateEnabled();
	}

	/** The chosen compressor, with the settings entered. */
	public IVideoCompressor save()
	{
		// The selected compressor object itself is changed and then returned.
		IVideoCompressor c = d_combo.getSelectedItem();
		if (c == null)
			return null;
		// Settings the compressor does not support keep the values it already has.
		if (c.isSupported(IVideoCompressor.QUALITY))
			c.set(IVideoCompressor.QUALITY, new UnitDouble(d_quality.getValue(), Unit.ONE));
		if (c.isSupported(IVideoCompressor.DATARATE))
			c.set(IVideoCompressor.DATARATE, d_dataRate.getValue());
		if (c.isSupported(IVideoCompressor.KEYFRAME_INTERVAL))
			c.set(IVideoCompressor.KEYFRAME_INTERVAL, d_keyframes.getValue());
		return c;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// The && stops at the first field that fails, so only that field shows its warning.
		return d_quality.validateData(showWarn, allowModify) && d_dataRate.validateData(showWarn, allowModify)
			&& d_keyframes.validateData(showWarn, allowModify);
	}
}
