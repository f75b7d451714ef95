package melvotra.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/**
 * A label showing a web address as a link; a click opens it in the browser.
 */
public class guiURLLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	private final String d_url;

	public guiURLLabel(String url)
	{
		// The HTML anchor only makes the text look like a link; the click is handled by the
		// listener below.
		super("<html><a href=\"" + url + "\">" + url + "</a></html>");
		d_url = url;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					Desktop.getDesktop().browse(new URI(d_url));
				}
				catch (Exception ex)
				{
					// Any failure to open the address, including a malformed one, is shown to the
					// user.
					guiUtil.showError(guiURLLabel.this, d_url, null, ex);
				}
			}
		});
	}
}
