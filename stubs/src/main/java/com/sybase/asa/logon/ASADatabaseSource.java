/*
 * Stand-in for the maker's logon framework (com.sybase.asa.logon.ASADatabaseSource), which cannot
 * be had: own code written from its callers in this project.
 */
package com.sybase.asa.logon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.sybase.asa.common.IntegerTextField;
import com.sybase.util.SybLabel;

/** The logon page for a database on the server: user, password, host, port and database. */
public class ASADatabaseSource extends LogonSource {
	private final JTextField _user = new JTextField(20);
	private final JPasswordField _password = new JPasswordField(20);
	private final JTextField _host = new JTextField(20);
	private final IntegerTextField _port = new IntegerTextField();
	private final JTextField _database = new JTextField(20);

	public ASADatabaseSource() {
		super(new GridBagLayout());
		addRow("&User:", _user);
		addRow("&Password:", _password);
		addRow("&Host:", _host);
		addRow("P&ort:", _port);
		addRow("&Database:", _database);
		setInitialConnectionInfo(null);
	}

	private void addRow(String text, JComponent field) {
		SybLabel label = new SybLabel(text);
		label.setLabelFor(field);
		add(label, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, new Insets(3, 0, 3, 10), 0, 0));
		add(field, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));
	}

	/** Fills the page from the information; null gives the defaults. */
	public void setInitialConnectionInfo(ASAConnectionInfo info) {
		if (info == null)
			info = new ASAConnectionInfo();
		_user.setText(info.user);
		_password.setText(info.password);
		_host.setText(info.host);
		_port.setValue(info.port);
		_database.setText(info.database);
	}

	@Override
	public ASAConnectionInfo getConnectionInfo() {
		ASAConnectionInfo info = new ASAConnectionInfo();
		info.user = _user.getText();
		info.password = new String(_password.getPassword());
		info.host = _host.getText();
		info.port = _port.getValue();
		info.database = _database.getText();
		return info;
	}
}
