/*
 * Plain stand-in for the maker's logon framework (com.sybase.asa.logon.LogonDialogFactory), a host
 * program that is not part of this project: a modal dialog with a logon page, OK and Cancel.
 */
package com.sybase.asa.logon;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/** Opens the logon dialog. */
public class LogonDialogFactory {
	/**
	 * Shows the page of sources[initialIndex] in a modal dialog and returns when it closes. OK calls
	 * client.handleOK and closes the dialog when that returns true; Cancel and Escape close it. The
	 * status monitor, tools, help topic and context are not used; callers pass none.
	 */
	public static void create(Window parent, Object statusMonitor, Image icon, LogonSource[] sources, int initialIndex,
			LogonTool[][] tools, LogonDialogClient client, int helpTopicId, Object context) {
		JDialog dialog = new JDialog(parent, "Connect", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		if (icon != null)
			dialog.setIconImage(icon);
		LogonSource source = sources[initialIndex];
		source.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> {
			if (client.handleOK(dialog, source))
				dialog.dispose();
		});
		AbstractAction cancel = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(ok);
		buttons.add(new JButton(cancel));
		dialog.getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.add(source, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.PAGE_END);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
