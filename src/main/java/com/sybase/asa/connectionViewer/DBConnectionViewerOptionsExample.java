package com.sybase.asa.connectionViewer;

import com.sybase.asa.logon.ASAConnectionInfo;
import com.sybase.asa.logon.JDBCDrivers;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Does a host's part for the connection viewer's options page: connects, makes the viewer, loads
 * the saved settings and shows the page in a dialog. OK stores the settings.
 * <p>
 * java -cp profiler.jar com.sybase.asa.connectionViewer.DBConnectionViewerOptionsExample
 * [USER PASSWORD DATABASE [HOST PORT]]
 */
class DBConnectionViewerOptionsExample
{
	public static void main( String[] args ) throws Exception
	{
		ASAConnectionInfo info = new ASAConnectionInfo();
		info.user = args.length > 0 ? args[ 0 ] : "DBA";
		info.password = args.length > 1 ? args[ 1 ] : "sql";
		info.database = args.length > 2 ? args[ 2 ] : "demo";
		if( args.length > 4 )
		{
			info.host = args[ 3 ];
			info.port = Integer.parseInt( args[ 4 ] );
		}

		DBConnectionViewer viewer;

		try( Connection connection = JDBCDrivers.connect( info ) )
		{
			viewer = new DBConnectionViewer( connection );
		}

		// The page reads the saved settings when it is made.
		DBConnectionViewerProperties.load();

		SwingUtilities.invokeLater( () -> showOptions( viewer ) );
	}

	static void showOptions( DBConnectionViewer viewer )
	{
		DBConnectionViewerCustomizationPage page = new DBConnectionViewerCustomizationPage( viewer );
		JDialog dialog = new JDialog( (Frame)null, page.getTitle(), true );

		dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		dialog.add( page.getComponent(), BorderLayout.CENTER );

		// The page saves edits only once initialize() has run.
		page.initialize();

		JButton ok = new JButton( UIManager.getString( "OptionPane.okButtonText" ) );
		ok.addActionListener( e -> {
			if( page.validateChanges() )
			{
				DBConnectionViewerProperties.store();
				dialog.dispose();
			}
		} );

		JButton help = new JButton( UIManager.getString( "FileChooser.helpButtonText" ) );
		help.addActionListener( e -> page.showHelp() );

		dialog.addWindowListener( new WindowAdapter()
		{
			public void windowClosed( WindowEvent e )
			{
				page.destroy();
			}
		} );

		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.TRAILING ) );
		buttons.add( ok );
		buttons.add( help );
		dialog.add( buttons, BorderLayout.PAGE_END );
		dialog.getRootPane().setDefaultButton( ok );
		dialog.pack();
		dialog.setLocationRelativeTo( null );
		dialog.setVisible( true );
	}
}
