package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenuItem;

import melvotra.io.MRUFileList;

import org.junit.jupiter.api.Test;

class MRUMenuTest {
	@Test
	void recentFilesNewestFirstAndLimited() {
		MRUFileList list = new MRUFileList();
		List<String> chosen = new ArrayList<>();
		// the listener fails for files under /gone
		MRUMenu menu = new MRUMenu("Recent", list, (ix, name) -> chosen.add(name) && !name.startsWith("/gone"));
		assertFalse(menu.isEnabled());

		menu.usedFile("/m/a.psm");
		menu.usedFile("/m/b.psm");
		menu.usedFile("/m/c.psm");
		menu.usedFile("/m/a.psm"); // used again: back on top, not twice
		assertEquals(3, menu.getItemCount());
		// Items are numbered from 1 and show only the file name; the full path is in the tool tip.
		assertEquals("1 a.psm", menu.getItem(0).getText());
		assertEquals("2 c.psm", menu.getItem(1).getText());
		assertEquals("/m/b.psm", menu.getItem(2).getToolTipText());

		// fewer items shown than the list keeps
		menu.setNumMenuItems(2);
		assertEquals(2, menu.getItemCount());
		assertEquals(3, list.getNumEntries());

		// choosing an item tells the listener and puts the file first
		JMenuItem second = menu.getItem(1);
		second.doClick();
		assertEquals(List.of("/m/c.psm"), chosen);
		// c.psm moved from second to first.
		assertEquals("1 c.psm", menu.getItem(0).getText());

		// a file that fails leaves the list
		menu.usedFile("/gone/x.psm");
		menu.getItem(0).doClick();
		// /gone/x.psm was added and then dropped when its listener failed, so the count is back to
		// 3.
		assertEquals(3, list.getNumEntries());
		assertEquals("1 c.psm", menu.getItem(0).getText());

		// the list survives in the preferences
		Properties props = new Properties();
		list.store(props);
		MRUFileList again = new MRUFileList();
		again.load(props);
		assertEquals("/m/c.psm", again.getFilename(0));
		// All three entries are stored, though the menu shows only two, and the order is kept.
		assertEquals(3, again.getNumEntries());
	}
}
