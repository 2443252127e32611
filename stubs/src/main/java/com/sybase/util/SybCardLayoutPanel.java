/*
 * Stand-in for the maker's com.sybase.util.SybCardLayoutPanel, which cannot be had: own code
 * written from its callers in this project.
 */
package com.sybase.util;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/** A panel that shows one of its named cards; the first card added shows until another is selected. */
public class SybCardLayoutPanel extends JPanel {
	private String _selectedCard;

	public SybCardLayoutPanel() {
		super(new CardLayout());
	}

	public void addCard(Component card, String name) {
		add(card, name);
		if (_selectedCard == null)
			_selectedCard = name;
	}

	public void setSelectedCard(String name) {
		((CardLayout) getLayout()).show(this, name);
		_selectedCard = name;
	}

	public String getSelectedCard() {
		return _selectedCard;
	}
}
