/*
 * Stand-in for the maker's com.sybase.util.SybToolBarButton, which cannot be had: own code written
 * from its callers in this project.
 */
package com.sybase.util;

import java.awt.Insets;

import javax.swing.Icon;

/** An icon-only toolbar button. */
public class SybToolBarButton extends SybButton {
	public SybToolBarButton(Icon icon) {
		super(icon);
		setMargin(new Insets(2, 2, 2, 2));
		setRolloverEnabled(true);
	}
}
