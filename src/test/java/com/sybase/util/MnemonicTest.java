package com.sybase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class MnemonicTest {
	@Test
	void ampersandMarksTheMnemonic() {
		SybLabel label = new SybLabel();
		label.setText("&Refresh rate:");
		assertEquals("Refresh rate:", label.getText());
		assertEquals(KeyEvent.VK_R, label.getDisplayedMnemonic());
		label.setText("MB");
		assertEquals(0, label.getDisplayedMnemonic());

		// A recent file as ServerLogWindow labels it; "&&" is a plain '&'.
		SybMenuItem item = new SybMenuItem("&3 /tmp/a&&b.sqlap");
		assertEquals("3 /tmp/a&b.sqlap", item.getText());
		assertEquals(KeyEvent.VK_3, item.getMnemonic());
		assertEquals(KeyEvent.VK_N, new SybButton("U&nselect All").getMnemonic());
	}

	@Test
	void emptyKeyStrokeMeansNoShortcut() {
		SybMenuItem item = new SybMenuItem("Co&nnect...");
		item.setAccelerator(KeyStroke.getKeyStroke(0, 0));
		assertNull(item.getAccelerator());
	}
}
