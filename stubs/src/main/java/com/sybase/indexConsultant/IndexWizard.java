/*
 * Plain stand-in for the maker's Index Consultant (com.sybase.indexConsultant.IndexWizard), a
 * separate program that is not part of this project: it shows what it was handed.
 */
package com.sybase.indexConsultant;

import java.awt.BorderLayout;
import java.awt.Window;
import java.sql.Connection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Opens the Index Consultant. */
public class IndexWizard {
	/**
	 * Shows a modal dialog with the task (a statement or workload) and the server version, and
	 * returns when it closes. The connection is not used and the folder array stays as given; the
	 * two numbers are not used (callers pass 0).
	 */
	public static void create(Window parent, Connection connection, String task, String[] lastFolder, int unused1,
			long unused2, int serverMajorVersion) {
		JTextArea text = new JTextArea(task, 10, 60);
		text.setEditable(false);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel("The Index Consultant is not part of this build. It was handed this task, for server version "
				+ serverMajorVersion + ":"), BorderLayout.PAGE_START);
		panel.add(new JScrollPane(text));
		JOptionPane.showMessageDialog(parent, panel, "Index Consultant", JOptionPane.INFORMATION_MESSAGE);
	}
}
