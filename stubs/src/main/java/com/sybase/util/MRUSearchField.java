/*
 * Stand-in for the maker's com.sybase.util.MRUSearchField, which cannot be had: own code written
 * from its callers in this project.
 */
package com.sybase.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A search field with a drop-down of recent entries and hyperlinks under it. It fires an action
 * event (its source is this field) when typing pauses: getInitialKeyDelay() ms after the first
 * key of a burst, getKeyDelay() ms after a later one. setText, reset, picking a recent entry and
 * Enter fire one at once; Enter also tells the MRUSearchFieldListeners.
 */
public class MRUSearchField extends JPanel {
	/** Told when Enter is pressed in a field that holds text. */
	public interface MRUSearchFieldListener {
		void notifyEnterKeyPressed(String text);
	}

	private final JTextField _field = new JTextField(20);
	private final JPanel _links = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
	private final Timer _timer = new Timer(0, e -> fireActionPerformed());
	private final List<ActionListener> _actionListeners = new ArrayList<>();
	private final List<MRUSearchFieldListener> _mruListeners = new ArrayList<>();
	private Vector<String> _mruItems = new Vector<>();
	private boolean _settingText;

	/** The flag is not used; callers pass false. */
	public MRUSearchField(boolean unused) {
		super(new BorderLayout());
		_timer.setRepeats(false);
		BasicArrowButton dropDown = new BasicArrowButton(SwingConstants.SOUTH);
		dropDown.setFocusable(false);
		dropDown.addActionListener(e -> showMRUItems());
		JPanel row = new JPanel(new BorderLayout());
		row.add(_field);
		row.add(dropDown, BorderLayout.LINE_END);
		add(row, BorderLayout.CENTER);
		add(_links, BorderLayout.PAGE_END);
		_field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		_field.addActionListener(e -> {
			String text = getText();
			if (!text.isEmpty()) {
				for (MRUSearchFieldListener l : new ArrayList<>(_mruListeners))
					l.notifyEnterKeyPressed(text);
			}
			fireActionPerformed();
		});
	}

	/** Milliseconds from the first key of a burst to the action event. */
	protected int getInitialKeyDelay() {
		return 500;
	}

	/** Milliseconds from a later key of a burst to the action event. */
	protected int getKeyDelay() {
		return 300;
	}

	private void textChanged() {
		if (_settingText)
			return;
		_timer.setInitialDelay(_timer.isRunning() ? getKeyDelay() : getInitialKeyDelay());
		_timer.restart();
	}

	private void showMRUItems() {
		JPopupMenu popup = new JPopupMenu();
		for (String item : _mruItems) {
			JMenuItem menuItem = new JMenuItem(item);
			menuItem.addActionListener(e -> setText(item));
			popup.add(menuItem);
		}
		if (popup.getComponentCount() > 0)
			popup.show(_field, 0, _field.getHeight());
	}

	private void fireActionPerformed() {
		_timer.stop();
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText());
		for (ActionListener l : new ArrayList<>(_actionListeners))
			l.actionPerformed(event);
	}

	/** The recent entries of the drop-down, most recent first. */
	public void setMRUItems(Vector<String> items) {
		_mruItems = new Vector<>(items);
	}

	public void addMRUSearchFieldListener(MRUSearchFieldListener l) {
		_mruListeners.add(l);
	}

	/**
	 * Shows a hyperlink under the field for each text; clicking one calls the listener. The first
	 * argument is not used; callers pass null.
	 */
	public void setHyperlinks(Object unused, Vector<String> links, ActionListener listener) {
		_links.removeAll();
		for (String link : links) {
			HypertextButton button = new HypertextButton(link);
			button.setFocusable(false);
			button.addActionListener(listener);
			_links.add(button);
		}
		revalidate();
	}

	public void addActionListener(ActionListener l) {
		_actionListeners.add(l);
	}

	public String getText() {
		return _field.getText();
	}

	/** Sets the text and fires an action event. */
	public void setText(String text) {
		_settingText = true;
		try {
			_field.setText(text);
		} finally {
			_settingText = false;
		}
		fireActionPerformed();
	}

	/** True while the field holds no text. */
	public boolean isEmpty() {
		return _field.getDocument().getLength() == 0;
	}

	/** Empties the field and fires an action event, so that no filter stays applied. */
	public void reset() {
		setText("");
	}

	@Override
	public boolean requestFocusInWindow() {
		return _field.requestFocusInWindow();
	}
}
