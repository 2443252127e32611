package com.pribera.logging;

import java.awt.Rectangle;

/**
 * Contains information about where a hyperlink is rendered.
 */
class HyperlinkInfo {

	/**
	 * Operation the hyperlink belongs to. r is the area where the link is rendered.
	 */
	final Operation operation;
	final Rectangle r;
	
	HyperlinkInfo(Operation operation, Rectangle r) {
		this.operation = operation;
		this.r = r;
	}
	
}
