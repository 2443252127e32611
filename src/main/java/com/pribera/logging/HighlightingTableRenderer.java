package com.pribera.logging;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Abstract cell renderer that colours a row by the first highlighting rule it matches and redraws
 * String values so that matches of the window's filter expression get a translucent yellow mark.
 * Subclasses decide how a model row matches a rule.
 */
abstract class HighlightingTableRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
	
	private ServerLogWindow _serverLogWindow;
	private boolean _showAsAlwaysActive;
	
	HighlightingTableRenderer(ServerLogWindow serverLogWindow) {
		this(serverLogWindow, false);
	}
	
	HighlightingTableRenderer(ServerLogWindow serverLogWindow, boolean showAsAlwaysActive) {
		_serverLogWindow = serverLogWindow;
		_showAsAlwaysActive = showAsAlwaysActive;
	}
	
	private Font _messageFont = new Font("Dialog", Font.PLAIN, 12);

	private Border _emptyBorder;
	private Border _focusBorder;
	
	private String _text; // Non-null if this component is displaying a String. The String is
	                      // displayed in method paintComponent.
	
	private NumberFormat _numberFormatter = NumberFormat.getIntegerInstance();
	
	protected boolean _doSearchHighlighting = true;

	/**
	 * Sizes every row from a one-character sample with the empty border, so the height includes
	 * the 2-pixel padding added in createBorders.
	 */
	void setTableRowHeight(JTable table) {
		if (_emptyBorder == null) {
			createBorders(table);
		}
		
		setText("X");
		setBorder(_emptyBorder);

		table.setRowHeight(getPreferredSize().height);
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// Numbers clear _text so that paintComponent keeps the superclass text. Strings are stored
		// in _text and drawn again in paintComponent.
		if (value instanceof Number) {
			_text = null;
			setText(_numberFormatter.format(value));
			setHorizontalAlignment(SwingConstants.RIGHT);
		} else if (value instanceof String) {
			_text = (String)value;
			setHorizontalAlignment(SwingConstants.LEFT);
		} else if (value == null) {
			_text = null;
		}
		
		// Borders are built lazily because they are taken from the table's look and feel.
		if (_emptyBorder == null) {
			createBorders(table);
		}
		if (hasFocus) {
			setBorder(_focusBorder);
		} else {
			setBorder(_emptyBorder);
		}
		
		setForeground(ServerLogWindow.getTableCellForeground(table, isSelected, hasFocus));

		Color background = ServerLogWindow.getTableCellBackground(table, isSelected, hasFocus, _showAsAlwaysActive);
		// Selected rows keep the selection colour. The row is converted to a model index because
		// the view may be sorted or filtered.
		if (!isSelected && table.getRowCount() > 0) {
			int modelRow = table.convertRowIndexToModel(row);
			
			// The order of the checks determines the priority. Purple has the highest priority, followed by
			// Blue, etc.
			
			ParsedFilter filter = ServerLogWindow.getHighlightingFilter("purpleHighlightingRule");
			if (filter != null && modelValueMatchesFilter(table, modelRow, filter)) {
				background = HighlightingDialog.PURPLE_COLOR;
			} else {
				filter = ServerLogWindow.getHighlightingFilter("blueHighlightingRule");
				if (filter != null && modelValueMatchesFilter(table, modelRow, filter)) {
					background = HighlightingDialog.BLUE_COLOR;
				} else {
					filter = ServerLogWindow.getHighlightingFilter("greenHighlightingRule");
					if (filter != null && modelValueMatchesFilter(table, modelRow, filter)) {
						background = HighlightingDialog.GREEN_COLOR;
					} else {
						filter = ServerLogWindow.getHighlightingFilter("yellowHighlightingRule");
						if (filter != null && modelValueMatchesFilter(table, modelRow, filter)) {
							background = HighlightingDialog.YELLOW_COLOR;
						} else {
							filter = ServerLogWindow.getHighlightingFilter("orangeHighlightingRule");
							if (filter != null && modelValueMatchesFilter(table, modelRow, filter)) {
								background = HighlightingDialog.ORANGE_COLOR;
							} else {
								filter = ServerLogWindow.getHighlightingFilter("redHighlightingRule");
								if (filter != null && modelValueMatchesFilter(table, modelRow, filter)) {
									background = HighlightingDialog.RED_COLOR;
								}
							}
						}
					}
				}
			}
		}
		
		setBackground(background);
		
		return this;
	}
	
	/**
	 * row is a model index, not a view index.
	 */
	protected abstract boolean modelValueMatchesFilter(JTable table, int row, ParsedFilter filter);
	
	/**
	 * Renders a dummy cell unfocused, then focused, to capture the look and feel border for each
	 * state. Each border gets 2 pixels of padding on every side.
	 */
	private void createBorders(JTable table) {
		super.getTableCellRendererComponent(table, "X", false, false, 0, 0);
		_emptyBorder = BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2));
		super.getTableCellRendererComponent(table, "X", false, true, 0, 0);
		_focusBorder = BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}
	
	/**
	 * Paints the text. After the default painting, the text is painted over again by this method
	 * because matches of the search string need to be highlighted. The default painting does not
	 * have any hooks that allow to conveniently print the text.
	 */
	protected void paintComponent(Graphics _g) {
		super.paintComponent(_g);
		
		// Only non-empty String values are redrawn. Other cells keep the superclass painting.
		if (_text != null && !_text.isEmpty() && _doSearchHighlighting) {
			// Works on a copy of the Graphics so that hints, colour, composite and translation do
			// not leak to the caller. The copy is disposed at the end.
			Graphics2D g = (Graphics2D)_g.create();
			
	        // apply the desktop's font rendering hints, if available
	        Map desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	        if (desktopHints != null) {
	            g.setRenderingHints(desktopHints);
	        }
			
			Insets insets = getBorder().getBorderInsets(this);
			float leftInsetF = insets.left;
			float topInsetF = insets.top;
			
			// must fill the clip bounds, which might be larger than the bounds, rendered text won't be cleared
			// otherwise
			Rectangle clipBounds = g.getClipBounds();
			g.setColor(getBackground());
			g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
			
			Icon icon = getIcon();
			if (icon != null) {
				icon.paintIcon(this, g, Math.round(leftInsetF), Math.round(topInsetF));
				// Text starts after the icon and its gap, as in the superclass layout.
				leftInsetF += icon.getIconWidth() + getIconTextGap();
			}
			
			String searchString = _serverLogWindow.getFilterExpression(); // the search string
			if (searchString != null) {
				// drawText also lowercases the text, so matching ignores case.
				searchString = searchString.toLowerCase();
			}
			
		    FontRenderContext frc = g.getFontRenderContext();
		    g.setColor(getForeground());
		    
		    // Text is drawn with _messageFont, not with the component's font.
		    drawText(_text, searchString, g, leftInsetF, topInsetF, _messageFont, frc, null);
		    
		    g.dispose();
		}
	}
	
	/**
	 * Draws a TextLayout at the given coordinates, and highlights the search string if it has a match within <code>text</code>
	 *  
	 * @param g Graphics2D
	 * @param x x coordinate at which to draw the text
	 * @param y y coordinate at which to draw the text
	 * @param font font to be used for drawing the text
	 * @param frc FontRenderContext
	 * @param pixelBounds a Rectangle array with a single element. Is used to return the bounds of the painted text.
	 *                    null may be passed to indicates that no bounds are needed.
	 * @return the y coordinate below the drawn text
	 */
	private float drawText(String text, String searchString, Graphics2D g, float x, float y, Font font, FontRenderContext frc, Rectangle[] pixelBounds) {
		Rectangle bounds = null;
		
		TextLayout layout = new TextLayout(text, font, frc);
		if (searchString != null && !searchString.isEmpty()) {
			String lowerCaseText = text.toLowerCase();
			int pos = lowerCaseText.indexOf(searchString);
			if (pos != -1) {
		        Composite savedComposite = g.getComposite();
		        // alpha component 1.0 means opaque, 0.0 transparent. Transparency of 0.3 means only 30%
		        Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
		        g.setComposite(composite);
		        
		        // Highlight shapes are relative to the baseline origin, so the origin moves to x
		        // and the baseline (y plus ascent) and is moved back afterwards.
		        g.translate(x, y+layout.getAscent());
		        g.setColor(Color.yellow);
		        
				do {
					Shape highlightShape = layout.getLogicalHighlightShape(pos, pos + searchString.length());
					g.fill(highlightShape);

					// The next search starts after the end of the previous match, so overlapping
					// matches are skipped. For example, "aa" in "aaa" marks only the match at
					// index 0.
					pos = lowerCaseText.indexOf(searchString, pos + searchString.length());
				} while (pos != -1);
				
				g.setColor(getForeground());
				g.translate(-x, -y-layout.getAscent());
				
		        g.setComposite(savedComposite);
			}
		}
		
		// For example, y=2 with ascent 11 puts the baseline at 13. The returned y then adds
		// descent and leading.
		y += layout.getAscent();
		layout.draw(g, x, y);
		if (bounds == null) {
			bounds = layout.getPixelBounds(frc, x, y);
		} else {
			bounds = bounds.union(layout.getPixelBounds(frc, x, y));
		}
		y += layout.getDescent() + layout.getLeading();
		
		if (pixelBounds != null) {
			pixelBounds[0] = bounds;
		}
		
		return y;
	}
	
}
