/*
 * Builds the viewer's options page, which has a table of every described connection property with
 * a Display check box and a refresh-rate field in whole seconds. Check-box edits reach
 * tableChanged, which adds or removes the name in the static list of DBConnectionViewerProperties.
 * Rate edits reach changedUpdate, which turns seconds into milliseconds for both that store and
 * the viewer. initialize copies the stored settings into the controls with both listeners
 * detached, so the copy is not written back. Only initialize registers the table listener, so
 * check-box edits are saved only after it runs, and destroy detaches the listeners and frees the
 * shared help manager.
 */
package com.sybase.asa.connectionViewer;

import com.sybase.asa.common.IntegerTextField;
import com.sybase.customization.CustomizationPage;
import com.sybase.util.Platform;
import com.sybase.util.SAHelpManager;
import com.sybase.util.SybLabel;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class DBConnectionViewerCustomizationPage extends JPanel
			implements TableModelListener, DocumentListener, CustomizationPage
{
	/**
	 * Expects DBConnectionViewerProperties to be loaded already, since containsConnectionProperty
	 * reads its list without loading it.
	 */
	DBConnectionViewerCustomizationPage( DBConnectionViewer viewer )
	{
		Vector rows;

		// - Refresh Rate Panel
		// build the panel
		JPanel refreshRatePanel = new JPanel();
		SybLabel refreshRateLabel = new SybLabel( );
		JLabel secondsLabel = new JLabel( );
		GridBagLayout rateLayout = new GridBagLayout( );

		refreshRatePanel.setLayout( rateLayout );
		// Added while this panel still has its default layout; this still works because
		// GridBagLayout looks up each child's constraints when it lays them out.
		this.add( refreshRatePanel );

		refreshRatePanel.add( refreshRateLabel );
		refreshRatePanel.add( _refreshRate );
		refreshRatePanel.add( secondsLabel );

		// - Build the Property Selection Panel
		_propertyLabel = new SybLabel( DBConnectionViewer.getI18NMessage( "customizer.select" ) );

		JScrollPane scroller = new JScrollPane( );
		if( Platform.isMacOS() )
		{
			scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
			scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
		}
		else
		{
			scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
			scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		}

		_propertyTableColumnNames = new Vector( 3 );
		_propertyTableColumnNames.add( DBConnectionViewer.getI18NMessage( "customizer.display" ) );
		_propertyTableColumnNames.add( DBConnectionViewer.getI18NMessage( "customizer.propertyName" ) );
		_propertyTableColumnNames.add( DBConnectionViewer.getI18NMessage( "customizer.propertyDescription" ) );

		// Starts with no rows; setDataVector fills them near the end of the constructor, once the
		// column widths are measured.
		_propertyTable = new PropertyTable( new CustomizerTableModel( new Vector(), _propertyTableColumnNames ) );
		// With auto-resize off, the columns keep their measured preferred widths and the scroller
		// shows a horizontal bar instead of squeezing them.
		_propertyTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
		_propertyTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		_propertyTable.getTableHeader().setDefaultRenderer( new LeftAlignedHeaderRenderer() );
		_propertyTable.getTableHeader().setReorderingAllowed( false );

		scroller.getViewport().add( _propertyTable );
		_propertyLabel.setLabelFor( _propertyTable );

		// - Finish building the refresh rate panel
		refreshRateLabel.setText(
			DBConnectionViewer.getI18NMessage( "customizer.refreshRate" ) );
		refreshRateLabel.setLabelFor( _refreshRate );
		refreshRateLabel.setToolTipText(
			DBConnectionViewer.getI18NMessage( "customizer.refreshRateTip" ) );
		// Every keystroke in the field saves the rate through changedUpdate.
		_refreshRate.getDocument().addDocumentListener( this );

		secondsLabel.setText(
			DBConnectionViewer.getI18NMessage( "customizer.seconds" ) );

		// - layout the panel
		GridBagLayout customizerLayout = new GridBagLayout( );
		this.setLayout( customizerLayout );

		this.add( _propertyLabel );
		this.add( scroller );

		GridBagConstraints gbc = new GridBagConstraints( );
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets( 5, 5, 0, 5 );
		gbc.weightx = 1;
		customizerLayout.setConstraints( _propertyLabel, gbc );

		gbc = new GridBagConstraints( );
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets( 0, 5, 0, 5 );
		gbc.weightx = 1;
		gbc.weighty = 1;
		customizerLayout.setConstraints( scroller, gbc );

		gbc = new GridBagConstraints( );
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 1;
		customizerLayout.setConstraints( refreshRatePanel, gbc );

		gbc = new GridBagConstraints( );
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets( 5, 5, 5, 5 );
		rateLayout.setConstraints( refreshRateLabel, gbc );

		gbc = new GridBagConstraints( );
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets( 5, 5, 5, 5 );
		// Adds extra width of twice the field's preferred height, so a field 20 pixels high gets
		// 40 extra pixels.
		gbc.ipadx = _refreshRate.getPreferredSize().height * 2;
		gbc.weighty = 1;
		rateLayout.setConstraints( _refreshRate, gbc );

		gbc = new GridBagConstraints( );
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets( 5, 0, 5, 5 );
		// This column has the only horizontal weight in the row, so it takes all spare width and
		// the label and field stay at the left.
		gbc.ipadx = 100;
		gbc.weightx = 1;
		rateLayout.setConstraints( secondsLabel, gbc );

		// finish up
		_connectionViewer = viewer;
		rows = new Vector( );

		// Each column's preferred width starts as the width of its header text and grows to the
		// widest cell text measured below with the table's font.
		FontMetrics fm = _propertyTable.getFontMetrics( _propertyTable.getFont() );
		int w;

		w = fm.stringWidth( DBConnectionViewer.getI18NMessage( "customizer.display" ) );

		int colWidth1 = w;

		w = fm.stringWidth( DBConnectionViewer.getI18NMessage( "customizer.propertyName" ) );

		int colWidth2 = w;

		w = fm.stringWidth( DBConnectionViewer.getI18NMessage( "customizer.propertyDescription" ) );

		int colWidth3 = w;

		// The keys of the viewer's description map are the property names, and each one becomes
		// one row.
		Object[] values = _connectionViewer._propertyDescriptions.keySet().toArray();

		// sort the values
		Comparator valueComparator = new Comparator()
		{
			public boolean equals( Object object )
			{
				return object == this;
			}

			public int compare( Object o1, Object o2 )
			{
				// determine where to place in the list
				String name1 = o1.toString();
				String name2 = o2.toString();

				return name1.compareToIgnoreCase( name2 );
			}
		};

		// Sorts without regard to case, so BlockedOn, CommLink and dbname come out in that order,
		// whereas a plain comparison would put lowercase dbname after every uppercase name.
		Arrays.sort( values, valueComparator );

		// now add the descriptions to the list
		for( Object value : values )
		{
			String name = value.toString();
			String desc = _connectionViewer._propertyDescriptions.get( name );

			w = fm.stringWidth( name );

			if( w > colWidth2 )
				colWidth2 = w;

			w = fm.stringWidth( desc );

			if( w > colWidth3 )
				colWidth3 = w;

			Vector aRow = new Vector( 3 );

			// The check box starts checked only for names already in the stored display list.
			if( DBConnectionViewerProperties.containsConnectionProperty( name ) )
			{
				aRow.add( Boolean.TRUE );
			}
			else
			{
				aRow.add( Boolean.FALSE );
			}

			aRow.add( name );
			aRow.add( desc );

			rows.add( aRow );
		}

		((DefaultTableModel)_propertyTable.getModel()).setDataVector(rows, _propertyTableColumnNames);

		// Widths are set only after setDataVector, because it fires a structure change that makes
		// JTable rebuild its columns and drop any earlier widths. Padding is 8 pixels for the
		// check-box column and 4 for the text columns, so a 120-pixel name column becomes 124.
		TableColumn column = null;
		column = _propertyTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(colWidth1+8);

		column = _propertyTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(colWidth2+4);

		column = _propertyTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(colWidth3+4);

		// With resizing off, the user cannot drag the column borders.
		_propertyTable.getColumnModel().getColumn(0).setResizable( false );
		_propertyTable.getColumnModel().getColumn(1).setResizable( false );
		_propertyTable.getColumnModel().getColumn(2).setResizable( false );

	}

	public void initialize( )
	{
		// remove the listener...
		_propertyTable.getModel().removeTableModelListener( this );

		int rowCount = _propertyTable.getRowCount();

		for( int x = 0; x < rowCount; ++x )
		{
			// Column 1 holds the property name, and column 0 is reset to whether the stored list
			// contains that name.
			if( DBConnectionViewerProperties.containsConnectionProperty( (String)_propertyTable.getValueAt( x, 1 ) ) )
				_propertyTable.setValueAt( Boolean.TRUE, x, 0 );
			else
				_propertyTable.setValueAt( Boolean.FALSE, x, 0 );
		}

		_propertyTable.getModel().addTableModelListener( this );

		// The setting is in milliseconds and the field in seconds; 4500 ms shows as 4 because of
		// integer division.
		// Without the listener, so showing the rate does not store it back truncated.
		_refreshRate.getDocument().removeDocumentListener( this );
		_refreshRate.setValue( DBConnectionViewerProperties.getRefreshRate() / 1000 );
		_refreshRate.getDocument().addDocumentListener( this );
	}

	public boolean validateChanges( )
	{
		// Needs no checks because each edit is saved to the settings as it happens.
		return true;
	}

	public String getTitle( )
	{
		return DBConnectionViewer.getI18NMessage( "dbconnectionviewer.connectionViewer" );
	}

	/**
	 * The listeners come off first, so no late event writes to the settings after the page is
	 * gone. The help manager is static, so releasing it affects every instance of the page.
	 */
	public void destroy( )
	{
		_propertyTable.getModel().removeTableModelListener( this );
		_refreshRate.getDocument().removeDocumentListener( this );

        if ( _helpManager != null )
        {
            _helpManager.releaseResources();
            _helpManager = null;
        }
	}

	public void showHelp( )
	{
        // Created on first use and kept until destroy.
        if (_helpManager == null)
            _helpManager = new SAHelpManager();

        _helpManager.showHelpIndex( DBConnectionViewerHelpConstants.HELP_DBCONNECTION_VIEWER_CUSTOMIZATION,
                                SwingUtilities.getWindowAncestor( this ) );
	}

	public Component getComponent( )
	{
		return this;
	}

	//
	// implements TableModelListener
	//
	public void tableChanged( TableModelEvent e )
	{
		int firstRow = e.getFirstRow( );
		int lastRow = e.getLastRow( );

		// Negative rows mean a header or structure change rather than edited cells, so there is
		// nothing to save.
		if( lastRow < 0 || firstRow < 0 )
			return;

		if( _connectionViewer == null )
			return;

		// A check-box edit fires an update for one row, so one name is added or removed. Adding a
		// name that is already listed, or removing one that is absent, leaves the store unchanged.
		for( int x = firstRow; x <= lastRow; ++x )
		{
			String propName = (String)_propertyTable.getValueAt( x, 1 );

			if( ((Boolean)_propertyTable.getValueAt( x, 0 )).booleanValue() )
			{
				DBConnectionViewerProperties.addConnectionProperty( propName );
			}
			else
			{
				DBConnectionViewerProperties.removeConnectionProperty( propName );
			}
		}
	}

	//
	// implements DocumentListener
	//
	public void changedUpdate( DocumentEvent e )
	{
		// Runs on every insertion or removal, so typing 15 saves 1000 and then 15000 milliseconds,
		// and each call marks the settings dirty.
		DBConnectionViewerProperties.setRefreshRate( _refreshRate.getValue() * 1000 );
		_connectionViewer.setRefreshRate( _refreshRate.getValue() * 1000 );
	}
	public void insertUpdate( DocumentEvent e )
	{
		changedUpdate( e );
	}
	public void removeUpdate( DocumentEvent e )
	{
		changedUpdate( e );
	}

	// properties
	DBConnectionViewer _connectionViewer;
	SybLabel _propertyLabel;
	PropertyTable _propertyTable;
	/**
	 * Column headers, passed again to setDataVector so the header texts survive the row
	 * replacement.
	 */
	Vector<String> _propertyTableColumnNames;
	IntegerTextField _refreshRate = new IntegerTextField( );

	// class for our property table
	static class PropertyTable extends JTable
	{
			PropertyTable( TableModel tm)
			{
				super( tm );
			}

			/**
			 * Reporting Boolean for column 0 makes JTable render and edit that column as a check
			 * box.
			 */
			public Class getColumnClass(int column)
			{
				if( column == 0 )
					return Boolean.class;
				else
					return Object.class;
			}
	}

	// holds property rows and column widths
	static class PropertySet
	{
		Vector data = null;
		int displayWidth = 0;
		int propertyNameWidth = 0;
		int propertyDescriptionWidth = 0;
	}

	// class for customizer table model
	static class CustomizerTableModel extends DefaultTableModel
	{
		CustomizerTableModel( Vector data, int columnCount )
		{
			super( data, columnCount );
		}

		CustomizerTableModel( int rows, int columns )
		{
			super( rows, columns );
		}

		CustomizerTableModel( Vector data, Vector columnNames )
		{
			super( data, columnNames );
		}

		/**
		 * Name and description cells stay read-only, so only edits to column 0 ever reach
		 * tableChanged.
		 */
		public boolean isCellEditable( int row, int column )
		{
			boolean ret = false;

			// only the display check box can be edited
			if( column == 0 )
			{
				ret = true;
			}

			return ret;
		}
	}

	static class LeftAlignedHeaderRenderer extends DefaultTableCellRenderer
	{
		LeftAlignedHeaderRenderer( )
		{
			// Places the text to the left of any icon; the label's own horizontal alignment stays
			// at its default.
			this.setHorizontalTextPosition( SwingConstants.LEFT );
		}

		public Component getTableCellRendererComponent(
			JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column )
		{
			// The superclass call sets the text and selection colors; the header border and colors
			// below then override them.
			super.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, column );

			this.setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );
			// UIManager colors are the fallback. When the table has a header, the header's
			// background always wins, and its foreground wins only while the table is enabled, so
			// a disabled table keeps the inactive text color.
			if( !table.isEnabled() )
            {
                setForeground( UIManager.getColor( "TextField.inactiveForeground" ) );
            }
			else
            {
                setForeground( UIManager.getColor( "TableHeader.foreground" ) );
            }

			JTableHeader header = table.getTableHeader( );
			if( header != null )
			{
				if( table.isEnabled() )
                {
                    setForeground( header.getForeground() );
                }
                
				this.setBackground( header.getBackground() );
			}

			return this;
		}
	}

	/**
	 * Shared by all instances of the page, so one help manager serves them all, and destroy on any
	 * page releases it for every page.
	 */
	private static SAHelpManager _helpManager = null;
}
