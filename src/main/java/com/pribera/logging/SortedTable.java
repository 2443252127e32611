package com.pribera.logging;

import com.sybase.util.SybTable;

import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A read-only table of the Statements, Blocking and Profiling tabs, in a scroll pane of its own:
 * sorted by one column and kept sorted as the rows change, with header tool tips, and one renderer
 * for all its values.
 */
class SortedTable extends SybTable {

    final JScrollPane _scrollPane;

    SortedTable(TableModel model, String[] toolTips, int sortColumn, SortOrder sortOrder, HighlightingTableRenderer renderer) {
        setModel(model);
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
        sorter.setSortsOnUpdates(true);
        setRowSorter(sorter);
        sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(sortColumn, sortOrder)));

        setDragEnabled(false);
        setGridColor(SystemColor.controlShadow);
        setTableHeader(new ToolTipTableHeader(getColumnModel(), toolTips));

        renderer.setTableRowHeight(this);
        setDefaultRenderer(String.class, renderer);
        setDefaultRenderer(Long.class, renderer);
        setDefaultRenderer(Integer.class, renderer);
        setDefaultRenderer(Boolean.class, renderer);

        // Allow horizontal scrolling.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        _scrollPane = new JScrollPane(this);
    }

    /**
     * Whether the user gave the focus to this table last. While a menu of the menu bar is open,
     * and while its item runs, the focus is lent to the menu and the table is not the focus owner.
     */
    boolean _hasLastFocus() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == this;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void setTableHeader(JTableHeader tableHeader) {
        super.setTableHeader(tableHeader);
        // The columns stay in model order.
        tableHeader.setReorderingAllowed(false);
    }

}
