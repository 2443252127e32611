package com.pribera.logging;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * A table header that shows a tooltip for the column under the mouse. The tooltips are indexed
 * by model column, so they stay with their columns when the view moves or hides columns.
 */
class ToolTipTableHeader extends JTableHeader {
    private String[] _toolTips;

    ToolTipTableHeader(TableColumnModel columnModel, String[] toolTips) {
        super(columnModel);
        _toolTips = toolTips;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        int column = columnAtPoint(event.getPoint());
        if (column < 0) {
            return null;
        }
        int modelColumn = getColumnModel().getColumn(column).getModelIndex();
        return (modelColumn < _toolTips.length) ? _toolTips[modelColumn] : null;
    }
}
