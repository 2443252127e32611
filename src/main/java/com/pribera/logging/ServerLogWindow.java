/*
 * Runs one profiler window: a frame with menus, a toolbar, a filter field, a timeline and five
 * tabs that all show the events held in one shared Operations store. That store is filled in one
 * of two ways: live, after handleConnect opens a JDBC connection and starts an ETDProcessor that
 * streams server events into it, or from a saved .sqlap file that openLogFile reads on a
 * background SwingWorker. The window is its own listener for menus, buttons, window events,
 * processor callbacks and store changes, so control funnels through actionPerformed, menuSelected
 * and the callback methods. The fields _connection, _etdProcessor and _operations describe the
 * session, and handleDisconnect must return true before a new connection, a file opened from the
 * menus, or a close while connected can go ahead. The filter field's text and the timeline's
 * expression merge into one ParsedFilter that updateFilter pushes to the tabs, while six static
 * highlight filters, shared by all windows, follow the preferences.
 */
package com.pribera.logging;

import com.sybase.asa.common.ASAComponentsImageLoader;
import com.sybase.asa.logon.ASAConnectionInfo;
import com.sybase.asa.logon.ASADatabaseSource;
import com.sybase.asa.logon.JDBCDrivers;
import com.sybase.asa.logon.LogonDialogClient;
import com.sybase.asa.logon.LogonDialogFactory;
import com.sybase.asa.logon.LogonSource;
import com.sybase.asa.logon.LogonTool;
import com.sybase.indexConsultant.IndexWizard;
import com.sybase.util.DelegatingFocusTraversalPolicy;
import com.sybase.util.DetailsErrorDialog;
import com.sybase.util.FileUtil;
import com.sybase.util.ImageLoader;
import com.sybase.util.ImageUtils;
import com.sybase.util.MRUSearchField;
import com.sybase.util.Platform;
import com.sybase.util.SAHelpManager;
import com.sybase.util.SybButton;
import com.sybase.util.SybCheckBox;
import com.sybase.util.SybCheckBoxMenuItem;
import com.sybase.util.SybFileChooser;
import com.sybase.util.SybFileFilter;
import com.sybase.util.SybMenu;
import com.sybase.util.SybMenuItem;
import com.sybase.util.SybMultiLineLabel;
import com.sybase.util.SybOptionPane;
import com.sybase.util.SybRadioButtonMenuItem;
import com.sybase.util.SybToolBarButton;
import com.sybase.util.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Because the window listens to its own menus, buttons, window events, processor callbacks,
 * preference changes and Operations changes, most behaviour starts in actionPerformed,
 * menuSelected or one of the callback methods further down.
 */
public class ServerLogWindow extends JFrame implements ActionListener,
	MenuListener, WindowListener, ETDProcessorListener, PreferenceChangeListener, Operations.Listener {

    /**
     * Listeners are registered statically through addListener and are shared by every window.
     * fireProfilingStarted and fireProfilingStopped always call them on the event dispatch thread,
     * in order from the most recently added to the first added.
     */
    public interface Listener {
	/**
	 * profilingStarted() is called when the profiler starts profiling a database.
	 *
	 * @param profiler		the window that issued this call
	 */
	public void profilingStarted(ServerLogWindow profiler, String machineName, String serverName, String databaseName);

	/**
	 * profilingStopped() is called when the profiler disconnects from a database.
	 *
	 * @param profiler		the window that issued this call
	 */
	public void profilingStopped(ServerLogWindow profiler, String machineName, String serverName, String databaseName);
    }

    /**
     * Set as connectionName on every connection this window opens, both in handleConnect for
     * caller-supplied info and in the logon dialog's OK handler.
     */
    static final String PROFILER_CONNECTION_NAME = "SQL Anywhere Profiler";

    /**
     * The collection of all Listeners.
     */
    private static ArrayList<Listener> _listeners = new ArrayList<Listener>();

    /**
     * Light grey background for selected highlighted rows while the table's window is inactive;
     * used only by getTableCellBackground.
     */
    static private final Color UNFOCUSED_SELECTION_COLOR =
		new Color( 0xE0,0xE0,0xE0 );

    /**
     * The file chooser filters, the default extension and the Save As suffix check are all derived
     * from this extension.
     */
    private static final String LOG_FILE_EXTENSION = "sqlap";
    /**
     * handleSaveAsMenu upper-cases both this value and the file name before comparing, so
     * "run.SQLAP" counts as already having the extension.
     */
    private static final String LOG_FILE_EXTENSION_WITH_DOT = "." + LOG_FILE_EXTENSION;

    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();
    /**
     * Created lazily by showHelp and then shared by every window, because the field is static.
     */
    private static SAHelpManager _saHelpManager = null;

    // The ClassLoader for JDBC drivers, when present.
    private ClassLoader _jdbcDriverClassLoader;

    // The connection to the database.
    // It is shared by the Swing thread and the ETDProcessor.
    private Connection		    _connection;

    // Identification of the connected database.
    private String _databaseName;
    /**
     * The server, machine and database names are all set by the property query in handleConnect.
     * They appear in titles and prompts and are passed to listeners by fireProfilingStarted and
     * fireProfilingStopped.
     */
    private String _serverName;
    private String _machineName;

    // The objects that manage the data and analysis
    private ETDProcessor _etdProcessor;
    /**
     * Holds the events shown by every tab and by the timeline. It is closed and replaced each time
     * a connection starts or a file opens, and it stays null until the first of these.
     */
    private Operations _operations;
    
    /**
     * Its filter expression is placed ahead of the filter field's text in updateFilter. Its
     * listener calls updateFilter whenever that expression changes.
     */
    private TimelinePanel _timeline;

    // Menus
    private SybMenu _fileMenu;
	private SybMenu _editMenu;
	private SybMenu _viewMenu;
	private SybMenu _toolsMenu;
    private SybMenu _helpMenu;

	// Menu Items that can be enabled or disabled
	private SybMenuItem	_zoomInMenuItem;
	private SybMenuItem	_zoomOutMenuItem;
	private SybMenuItem _nextCountMenuItem;
	private SybMenuItem _prevCountMenuItem;
	/**
	 * Kept in step with _saveButton: both turn off when a new Operations is installed or emptied,
	 * and both turn on when operations are added.
	 */
	private SybMenuItem _saveAsMenuItem;

    // Toolbar and Toolbar Buttons
    private SybButton	_saveButton;
    private SybButton	_openButton;
    private SybButton	_connectButton;
    private SybButton	_disconnectButton;
	private SybButton	_copyButton;
    /**
     * The divider between the toolbar and the filter field is saved to preferences on close and
     * restored in the constructor.
     */
    private JSplitPane	_toolbarSplitPane;
    private JToolBar	_toolbar;
    // Tabs
    private JTabbedPane _tabbedPane;
    
    /**
     * Action events from this field reach actionPerformed, which calls updateFilter. Pressing
     * Enter also records the text in _mruFilters.
     */
    private MRUSearchField _filter;
    /**
     * Backed by the preference list "mruFilterExpressions". The field's drop-down items are
     * reloaded from it after every addition.
     */
    private Preferences.MRUList      _mruFilters;
    /**
     * The combined filter last pushed to the tabs, or null when both the timeline expression and
     * the field text are empty.
     */
    private ParsedFilter _parsedFilter;
    /**
     * Created the first time a filter needs the RUNNING state. Every CURRENT_TIME_REFRESH_INTERVAL
     * milliseconds (2000) it re-applies _parsedFilter to four tabs, and it is stopped when a
     * filter without that requirement replaces it and when the window closes.
     */
    private Timer _filterUpdateTimer;
    private static final int CURRENT_TIME_REFRESH_INTERVAL = 2000;
	
	/**
	 * Each tab is also a LoggingTab to the code below, which casts the selected component to that
	 * type.
	 */
	private OperationsTab _operationsTab;
	private SQLTab _sqlTab;
	private BlockingTab _blockingTab;
	private ProfilingTab _profilingTab;
	private AnalysisTab _analysisTab;
	
	/**
	 * getFilterExpression and setFilterExpression return early once this is set; it is set only at
	 * the very end of handleCloseMenu.
	 */
	private boolean _isDestroyed;  // Code like Runnables held by the timer can still try to access dead controls, even after the timer.stop()

    /**
     * These filters are static, so all windows share them. loadPreferences and preferenceChange
     * rebuild them from preferences, and table code reads them through getHighlightingFilter.
     */
    private static ParsedFilter _purpleHighlightingFilter;
    private static ParsedFilter _blueHighlightingFilter;
    private static ParsedFilter _greenHighlightingFilter;
    private static ParsedFilter _yellowHighlightingFilter;
    private static ParsedFilter _orangeHighlightingFilter;
    private static ParsedFilter _redHighlightingFilter;

    /**
     * Holds the backlog dialog from its creation in readingETDBacklog until its setVisible call
     * returns or a remaining count of zero hides it. Progress updates reach the dialog only while
     * this field holds it.
     */
    private ReadingBacklogDialog	    _etdFileBacklogDialog;

	/**
    * Gives the initial focus to the tabbed pane.
    */
private class MyFocusTraversalPolicy extends DelegatingFocusTraversalPolicy
{
	MyFocusTraversalPolicy(FocusTraversalPolicy delegate)
	{
		super(delegate);
	}

	/**
	 * Names the tabbed pane as the component that receives focus first when the window is shown,
	 * instead of the toolbar split pane that comes first in the layout.
	 */
	public Component getInitialComponent(Window window)
	{
		return _tabbedPane;
	}
}

/**
 * The window is made visible first, and only then does handleConnect run, so its logon and option
 * dialogs have a showing parent. A null info opens the window unconnected.
 */
public static ServerLogWindow open(ASAConnectionInfo info)
{
	ServerLogWindow window = new ServerLogWindow();
	window.setVisible(true);
	if (info != null)
		window.handleConnect(info);
	return window;
}

/**
 * If the open fails, openLogFile shows the error itself and returns false. The window stays
 * visible with its no-file title, and the return value is ignored here.
 */
public static ServerLogWindow open(File file) {
    ServerLogWindow window = new ServerLogWindow();
    window.setVisible(true);
    window.openLogFile(file);
    return window;
}

/**
 * Opens a window on the event dispatch thread, with the .sqlap file named by the first argument if
 * there is one, and ends the program when the window closes.
 */
public static void main(final String[] args) throws IOException {
    // The canonical file, as the file chooser gives, so that Save As knows the open file.
    final File file = args.length > 0 ? new File(args[0]).getCanonicalFile() : null;
    // Window creation is posted to the event dispatch thread, as Swing requires for building
    // components.
    SwingUtilities.invokeLater(new Runnable() { @Override
    public void run() {
	// The cast selects the ASAConnectionInfo overload of open for the null argument, so with no
	// file the window opens unconnected.
	ServerLogWindow window = file != null ? open(file) : open((ASAConnectionInfo) null);
	window.addWindowListener(new WindowAdapter() { @Override
	public void windowClosed(WindowEvent e) {
	    // handleCloseMenu saves preferences and then calls dispose, which fires windowClosed. The
	    // process therefore exits only after a close that the user did not cancel.
	    System.exit(0);
	}});
    }});
}

/**
 * Declarative description of one menu entry for createMenuItems. A non-null children array makes a
 * submenu, and an empty array is filled when the submenu opens. A null element in an array becomes
 * a separator. bundleKey is both the resource key for the label and the component name that
 * actionPerformed and menuSelected match on.
 */
private static class MenuItemMetaData {
    String bundleKey;
    KeyStroke accelerator;
    MenuItemMetaData[] children;
    String iconID;

    MenuItemMetaData(String bundleKey) {
	this.bundleKey = bundleKey;
    }

    MenuItemMetaData(String bundleKey, MenuItemMetaData[] children) {
	this.bundleKey = bundleKey;
	this.children = children;
    }

    /**
     * With modifiers 0 the accelerator is a bare key, as for F11 and F12 on Connect and
     * Disconnect.
     */
    MenuItemMetaData(String bundleKey, int keyCode, int modifiers) {
	this.bundleKey = bundleKey;
	this.accelerator = KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    MenuItemMetaData(String bundleKey, int keyCode, int modifiers, String iconID) {
	this.bundleKey = bundleKey;
	this.accelerator = KeyStroke.getKeyStroke(keyCode, modifiers);
	this.iconID = iconID;
    }
}

/**
 * Marker type: createMenuItems builds a check box item for it. None of the menus built in the
 * constructor uses it.
 */
private static class CheckBoxMenuItemMetaData extends MenuItemMetaData {
    CheckBoxMenuItemMetaData(String bundleKey) {
	super(bundleKey);
    }
}

/**
 * Consecutive radio entries share one ButtonGroup in createMenuItems, and a separator or any other
 * kind of entry starts a new group.
 */
private static class RadioButtonMenuItemMetaData extends MenuItemMetaData {
    RadioButtonMenuItemMetaData(String bundleKey) {
	super(bundleKey);
    }

    RadioButtonMenuItemMetaData(String bundleKey, int keyCode, int modifiers) {
	super(bundleKey, keyCode, modifiers);
    }
}

/**
 * Builds the whole window in a fixed order. Preferences come first, setting the bounds and the
 * highlight filters, followed by the menus, tabs, toolbar, filter field, timeline, layout and key
 * bindings. No connection or file is opened here; the static open methods do that after the window
 * is shown.
 */
private ServerLogWindow() {
    super();

    // The platform's menu shortcut modifier, Command on macOS and Ctrl elsewhere, is used for most
    // accelerators below.
    int shortcutMenuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    
    // Runs before any component exists. It sets the frame's bounds and extended state, loads the
    // highlight rules, and registers this window as a preference listener.
    loadPreferences();

    // Build the menu bar
    JMenuBar menuBar = new JMenuBar();
    
    int connectKeyCode;
    int disconnectKeyCode;
    if (Platform.isMacOS()) {
	connectKeyCode = KeyEvent.VK_UNDEFINED;		// No shortcut key is defined for the Connect menu item
	disconnectKeyCode = KeyEvent.VK_UNDEFINED;		// No shortcut key is defined for the Disconnect menu item
    } else {
	connectKeyCode = KeyEvent.VK_F11;
	disconnectKeyCode = KeyEvent.VK_F12;
    }

    // File menu and children
    _fileMenu = createMenu(menuBar, "FILE_MENU",
		    new MenuItemMetaData[] {
			new MenuItemMetaData("OPEN_MENU", KeyEvent.VK_O, shortcutMenuKey, "open"),
			new MenuItemMetaData("SAVE_AS_MENU", KeyEvent.VK_S, shortcutMenuKey, "save"),
			new MenuItemMetaData("RECENT_MENU", new MenuItemMetaData[0]),
			null,
			new MenuItemMetaData("CONNECT_MENU", connectKeyCode, 0, "connect"),
			new MenuItemMetaData("DISCONNECT_MENU", disconnectKeyCode, 0, "disconnect"),
			null,
			new MenuItemMetaData("CLEAR_MENU"),
			null,
			new MenuItemMetaData("CLOSE_MENU", KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK)
		    } );
    // Index 1 is SAVE_AS_MENU in the array above. Separators count as menu components, so
    // inserting any item or separator ahead of it would shift this index.
    _saveAsMenuItem = (SybMenuItem) _fileMenu.getMenuComponent(1);

    // Edit menu and children
    _editMenu = createMenu(menuBar, "EDIT_MENU",
		    new MenuItemMetaData[] {
			new MenuItemMetaData("COPY_MENU", KeyEvent.VK_C, shortcutMenuKey, "copy"),
			new MenuItemMetaData("SELECT_ALL_MENU", KeyEvent.VK_A, shortcutMenuKey ),
			null,
			new MenuItemMetaData("FILTER_MENU", KeyEvent.VK_F, shortcutMenuKey | InputEvent.SHIFT_DOWN_MASK),
			new MenuItemMetaData("TIMELINE_RESET_SELECTION_MENU"),
			new MenuItemMetaData("TIMELINE_SHOW_RUNNING_MENU")
		    } );

    // View menu and children
    _viewMenu = createMenu(menuBar, "VIEW_MENU",
		    new MenuItemMetaData[] {
			new MenuItemMetaData("ZOOM_IN_MENU", KeyEvent.VK_ADD, shortcutMenuKey),
			new MenuItemMetaData("ZOOM_OUT_MENU", KeyEvent.VK_SUBTRACT, shortcutMenuKey),
			null,
			new MenuItemMetaData("NEXT_COUNT_MENU", KeyEvent.VK_PERIOD, shortcutMenuKey),
			new MenuItemMetaData("PREV_COUNT_MENU", KeyEvent.VK_COMMA, shortcutMenuKey),
			null,
			new MenuItemMetaData("VIEW_OPERATIONS_MENU", KeyEvent.VK_1, shortcutMenuKey),
			new MenuItemMetaData("VIEW_SQL_MENU", KeyEvent.VK_2, shortcutMenuKey),
			new MenuItemMetaData("VIEW_BLOCKING_MENU", KeyEvent.VK_3, shortcutMenuKey),
			new MenuItemMetaData("VIEW_PROFILING_MENU", KeyEvent.VK_4, shortcutMenuKey),
			new MenuItemMetaData("VIEW_ANALYSIS_MENU", KeyEvent.VK_5, shortcutMenuKey)
		    } );
    // The indexes count the separator at position 2, which puts NEXT_COUNT_MENU and
    // PREV_COUNT_MENU at 3 and 4. menuSelected enables these four items according to the selected
    // tab.
    _zoomInMenuItem = (SybMenuItem) _viewMenu.getMenuComponent(0);
    _zoomOutMenuItem = (SybMenuItem) _viewMenu.getMenuComponent(1);
    _nextCountMenuItem = (SybMenuItem) _viewMenu.getMenuComponent(3);
    _prevCountMenuItem = (SybMenuItem) _viewMenu.getMenuComponent(4);

    // Tools menu and children
    _toolsMenu = createMenu(menuBar, "TOOLS_MENU",
		    new MenuItemMetaData[] {
			new MenuItemMetaData("INDEX_CONSULTANT_MENU"),
			new MenuItemMetaData("WORKLOAD_INDEX_CONSULTANT_MENU"),
			null,
			new MenuItemMetaData("LOGGING_OPTIONS_MENU"),
			new MenuItemMetaData("HIGHLIGHTING_OPTIONS_MENU")
		    } );

    // Help menu and children
    _helpMenu = createMenu(menuBar, "HELP_MENU",
			       new MenuItemMetaData[] {
				   new MenuItemMetaData("HELP_ANALYZE_PERFORMANCE_MENU"),
				   new MenuItemMetaData("HELP_TUTORIAL_MENU"),
			       } );

    setJMenuBar(menuBar);
    
    // Build the tabbed panes
    _tabbedPane = new JTabbedPane();
    
    // Each tab is given this window and the current _operations, which is still null at this
    // point. setOperations later hands every tab the store created by handleConnect or
    // openLogFile.
    _operationsTab = new OperationsTab(this, _operations);
	_sqlTab = new SQLTab(this, _operations);
	_blockingTab = new BlockingTab(this, _operations);
	_profilingTab = new ProfilingTab(this, _operations);
	_analysisTab = new AnalysisTab(this, _operations);
	
    // The tab order here matches the VIEW_*_MENU accelerators, shortcut plus 1 through 5.
    _tabbedPane.addTab(_operationsTab.getName(), _operationsTab);
	_tabbedPane.addTab(_sqlTab.getName(), _sqlTab);
	_tabbedPane.addTab(_blockingTab.getName(), _blockingTab);
	_tabbedPane.addTab(_profilingTab.getName(), _profilingTab);
	_tabbedPane.addTab(_analysisTab.getName(), _analysisTab);
		
    // Save starts disabled and is enabled by operationsAdded once data arrives.
    _saveButton = new SybToolBarButton(ImageLoader.getImageIcon(ImageUtils.class, "save", 1000));
    _saveButton.addActionListener(this);
    _saveButton.setToolTipText(_bundle.get("SAVE_BUTTON_TOOL_TIP"));
    _saveButton.setEnabled(false);
    _saveButton.setFocusable(false);

    _openButton = new SybToolBarButton(ImageLoader.getImageIcon(ImageUtils.class, "open", 1000));
    _openButton.addActionListener(this);
    _openButton.setToolTipText(_bundle.get("OPEN_BUTTON_TOOL_TIP"));
    _openButton.setFocusable(false);

    _connectButton = new SybToolBarButton(ImageLoader.getImageIcon(ImageUtils.class, "connect", 1000));
    _connectButton.addActionListener(this);
    _connectButton.setToolTipText(_bundle.get("CONNECT_BUTTON_TOOL_TIP"));
    _connectButton.setFocusable(false);

    _disconnectButton = new SybToolBarButton(ImageLoader.getImageIcon(ImageUtils.class, "disconnect", 1000));
    _disconnectButton.addActionListener(this);
    _disconnectButton.setToolTipText(_bundle.get("DISCONNECT_BUTTON_TOOL_TIP"));
    _disconnectButton.setFocusable(false);
    // Disconnect is enabled only after handleConnect starts the processor. disconnect and the
    // lost-connection branch of sqlFailed disable it again.
    _disconnectButton.setEnabled(false);

    _copyButton = new SybToolBarButton(ImageLoader.getImageIcon(ImageUtils.class, "copy", 1000));
    _copyButton.addActionListener(this);
    _copyButton.setToolTipText(_bundle.get("COPY_BUTTON_TOOL_TIP"));
    _copyButton.setFocusable(false);

	// The search field's initial and repeat key delays are both overridden to 250.
	_filter = new MRUSearchField(false) {
            @Override
			protected int getInitialKeyDelay() {
				return 250;
			}
			@Override
			protected int getKeyDelay() {
				return 250;
			}
		};
	// The same MRU list object is updated on Enter and used to refill the drop-down, so the two
	// always agree.
	_mruFilters = Preferences.getMRUList("mruFilterExpressions");
	_filter.setMRUItems(_mruFilters.getItemVector());
	// Pressing Enter adds the text to the preference-backed list and reloads the drop-down from
	// it, so the new entry is offered immediately.
	_filter.addMRUSearchFieldListener(new MRUSearchField.MRUSearchFieldListener() {
	    public void notifyEnterKeyPressed(String str) {
		_mruFilters.addItem(str);		
		_filter.setMRUItems(_mruFilters.getItemVector());
	    }});
	Vector<String> hyperlinks = new Vector<String>();
	hyperlinks.add(_bundle.get("ADD_FILTER_EXPRESSION_HYPERLINK"));
	// The single hyperlink calls handleAddFilter, which opens the filter dialog and appends the
	// chosen expression to any existing text.
	_filter.setHyperlinks(null,hyperlinks, new ActionListener() {
	    @Override
		public void actionPerformed(ActionEvent e) {
		handleAddFilter();
		}});

	// Every action from the field reaches actionPerformed, which recomputes the combined filter
	// and returns.
	_filter.addActionListener(this);

    _toolbar = new JToolBar();
    _toolbar.setFloatable(false);
    _toolbar.add(_openButton);
	_toolbar.add(_saveButton);
	_toolbar.addSeparator();
    _toolbar.add(_connectButton);
    _toolbar.add(_disconnectButton);
    _toolbar.addSeparator();
	_toolbar.add(_copyButton);

    _toolbarSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _toolbar, _filter);
    _toolbarSplitPane.setResizeWeight(1.0);		// Keep extra space in the toolbar
    // A one-pixel bottom line in the shadow colour is the only border of this strip and separates
    // it from the timeline below.
    _toolbarSplitPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, SystemColor.controlShadow));
    
    // Line up bottom of FilterPanel with bottom of toolbar
    _filter.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,3,3,3), _filter.getBorder()));
    
    // A value of -1 is treated as no saved location, and the split pane's default position is then
    // kept.
    final int dividerLocation = Preferences.getInteger("toolbarDividerLocation");
    if (dividerLocation != -1) {

	// Deferred so that the location is applied after the split pane's initial layout.
	SwingUtilities.invokeLater(new Runnable() {
            @Override
	    public void run() {
		_toolbarSplitPane.setDividerLocation(dividerLocation);
	    }});
    }
    
    // Timeline
    _timeline = new TimelinePanel(this, _bundle.get("TIMELINE_TITLE"));
    // Any change to the timeline's expression recomputes the combined filter along the same path
    // the filter field uses.
    _timeline.addListener(new TimelinePanel.Listener() {
        @Override
        public void timelineFilterChanged() {
            updateFilter();
        }
    });
    
    // Layouts
    JPanel cp = new JPanel(new GridBagLayout());
    // Rows 0 (toolbar strip) and 1 (timeline) have weighty 0 and keep their preferred heights. Row
    // 2, the tabs, has weighty 1.0, takes all the extra space, and has a 10-pixel margin on every
    // side.
    cp.add(_toolbarSplitPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
	    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
	    new Insets(0, 0, 0, 0), 0, 0 ));
    
    cp.add(_timeline, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0,
	    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
	    new Insets(0, 0, 0, 0), 0, 0 ));
    
    cp.add(_tabbedPane, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0,
	    GridBagConstraints.LINE_START, GridBagConstraints.BOTH,
	    new Insets(10,10,10,10), 0, 0 ));
    
    getContentPane().add(cp);
    
    addWindowListener(this);
    setTitle(_bundle.get("NO_FILE_WINDOW_TITLE"));
    
    // When the filter's maximum height is below the Save button's preferred height, both its
    // maximum and preferred sizes are raised to that height; for example, 20 against 24 gives 24.
    Dimension filterSize = _filter.getMaximumSize();
    Dimension buttonSize = _saveButton.getPreferredSize();

    if (filterSize.height < buttonSize.height) {
	filterSize.height = buttonSize.height;
	_filter.setMaximumSize(filterSize);
	_filter.setPreferredSize(filterSize);
    }
    
    // F3 moves focus to the filter field from any component inside the content panel. On macOS
    // this binding is not added.
    if (!Platform.isMacOS()) {
	KeyStroke transferFocusKeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
	InputMap inputMap = cp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	String key = "TransferFocusToFilterField";
	inputMap.put(transferFocusKeystroke, key);
	cp.getActionMap().put(key, new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    _filter.requestFocusInWindow();
		}
	    });
    }

    //
    // Redirect some keystrokes to the current tab
    //
    InputMap inputMap = _tabbedPane.getInputMap();
    // These bindings use the tabbed pane's default input map, which acts only while the tab strip
    // itself has focus. They move focus into the selected tab's table rather than leaving the
    // arrow keys to switch tabs.
    ActionMap actionMap = _tabbedPane.getActionMap();

    String key = "RelayUpKeystroke";
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), key);
    actionMap.put(key, new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		relayKeystrokeToCurrentTab("selectPreviousRow");
	    }
    });

    key = "RelayDownKeystroke";
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), key);
    actionMap.put(key, new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		relayKeystrokeToCurrentTab("selectNextRow");
	    }
    });

    key = "RelayPgDownKeystroke";
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), key);
    actionMap.put(key, new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		relayKeystrokeToCurrentTab("scrollDownChangeSelection");
	    }
    });

    key = "RelayPgUpKeystroke";
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), key);
    actionMap.put(key, new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		relayKeystrokeToCurrentTab("scrollUpChangeSelection");
	    }
    });

    // Give focus to the JTabbedPane instead of the split pane toolbar.
    setFocusTraversalPolicy(new MyFocusTraversalPolicy(getFocusTraversalPolicy()));

    // This is the same image that handleConnect passes to the logon dialog.
    setIconImage(ASAComponentsImageLoader.getImage(ASAComponentsImageLoader.class, "sqlaprofiler", 1001));

    // Closing the frame does nothing by itself. windowClosing calls handleCloseMenu instead, which
    // keeps the window open if the user cancels the disconnect prompt.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
}

/**
 * Moves the focus to the default table of the selected tab, selecting
 * its first row if no row is selected.
 */
private void relayKeystrokeToCurrentTab(String actionName) {
    LoggingTab tab = (LoggingTab) _tabbedPane.getSelectedComponent();
    // If no tab is selected, or the tab has no default table, focus stays where it is. An empty
    // table receives focus without any selection.
    if (tab != null) {
	JTable table = tab.getDefaultTable();
	if (table != null) {
	    if (table.getRowCount() > 0 && table.getSelectedRow() == -1)
		table.setRowSelectionInterval(0, 0);
	    table.requestFocusInWindow();
	}
    }
}

/**
 * The resource key is also used as the menu's name, which menuSelected compares with VIEW_MENU and
 * RECENT_MENU. Every menu and submenu gets this window as its MenuListener.
 */
private SybMenu createMenu(JMenuBar menuBar, String menuNameWithoutAmpersandOrTrailingDots, MenuItemMetaData[] menuItemMetaData) {
    SybMenu menu = new SybMenu(_bundle.get(menuNameWithoutAmpersandOrTrailingDots));

    menu.setName(menuNameWithoutAmpersandOrTrailingDots);	// Used as a menu item identifier
    menu.addMenuListener(this);
    menuBar.add(menu);

    createMenuItems(menu, menuItemMetaData);

    return menu;
}

/**
 * Turns each metadata entry into a plain, check box or radio item, a submenu, or a separator,
 * recursing into non-empty children. Every leaf item gets this window as its ActionListener.
 */
private void createMenuItems(SybMenu menu, MenuItemMetaData[] menuItemMetaData) {
    // Tracks the group of the current run of radio items; separators and non-radio items reset it
    // to null.
    ButtonGroup radioButtonGroup = null;
    for (MenuItemMetaData item : menuItemMetaData) {
		if (item != null) {
			if (item.children == null) {
				JMenuItem menuItem;
				if (item instanceof CheckBoxMenuItemMetaData)
					menuItem = new SybCheckBoxMenuItem(_bundle.get(item.bundleKey));
				else if (item instanceof RadioButtonMenuItemMetaData)
					menuItem = new SybRadioButtonMenuItem(_bundle.get(item.bundleKey));
				else
					menuItem = new SybMenuItem(_bundle.get(item.bundleKey));
				
				if (item instanceof RadioButtonMenuItemMetaData) {
					if (radioButtonGroup == null)
						radioButtonGroup = new ButtonGroup();
					radioButtonGroup.add(menuItem);
				} else {
					radioButtonGroup = null;
				}
				
				// The bundle key becomes the component name. actionPerformed switches on this
				// name, and any name missing from that switch falls through to the selected tab's
				// menuItemClicked.
				menuItem.setName(item.bundleKey);
				menuItem.addActionListener(this);
				if (item.accelerator != null)
					menuItem.setAccelerator(item.accelerator);
				if (item.iconID != null)
					menuItem.setIcon(ImageLoader.getImageIcon(ImageUtils.class, item.iconID, 1004));
				menu.add(menuItem);
			} else {
				SybMenu childMenu = new SybMenu(_bundle.get(item.bundleKey));
				childMenu.setName(item.bundleKey);								// Used as a menu item identifier
				childMenu.addMenuListener(this);
				// Empty menus are built dynamically, e.g. "File | Recent" (see buildRecentMenu)
				if (item.children.length > 0)
					createMenuItems(childMenu, item.children);
				menu.add(childMenu);
			}
		} else {
			menu.addSeparator();
			radioButtonGroup = null;
		}
    }    
}

    @Override
    public void menuCanceled(MenuEvent e) {
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    // Enable or disable menu items as needed before a menu is shown
    @Override
    public void menuSelected(MenuEvent e) {
	// Fires for every SybMenu, including submenus such as Recent, because createMenuItems
	// registers this window on them as well.
	Object src = e.getSource();
	if (!(src instanceof SybMenu))
	    return;
	SybMenu menu = (SybMenu)src;
	String name = menu.getName();

	// Zoom works only on the operations tab, and count stepping only on the profiling tab; the
	// check runs each time the View menu opens.
	if (name.equals("VIEW_MENU")) {
	    _zoomInMenuItem.setEnabled(getSelectedTab() instanceof OperationsTab);
	    _zoomOutMenuItem.setEnabled(getSelectedTab() instanceof OperationsTab);
	    _nextCountMenuItem.setEnabled(getSelectedTab() instanceof ProfilingTab);
	    _prevCountMenuItem.setEnabled(getSelectedTab() instanceof ProfilingTab);
	} else if (name.equals("RECENT_MENU")) {
	    // The Recent submenu is rebuilt from preferences each time it opens, so files that no
	    // longer exist are left out.
	    buildRecentMenu(menu);
	}

	LoggingTab tab = getSelectedTab();
	Component[] menuComponents = menu.getMenuComponents();
	// Items named in the chain below are enabled from window state. Every other named item is
	// passed to the selected tab's menuItemShown, so each tab manages its own entries. Components
	// that are not SybMenuItems, and items with a null or empty name, are skipped.
	for (Component component : menuComponents) {
	    if (component instanceof SybMenuItem) {
		String menuName = component.getName();
		if (menuName != null && !menuName.isEmpty()) {
		if (menuName.equals("SAVE_AS_MENU")) {
		    // Save As mirrors the toolbar Save button, which operationsAdded and
		    // allOperationsRemoved switch on and off.
		    component.setEnabled(_saveButton.isEnabled());
		} else if (menuName.equals("DISCONNECT_MENU")) {
		    // Disconnect requires a connection. Clear and Show Running require a processor.
		    // Logging options and Filter require any Operations, whether live or loaded from a
		    // file.
		    component.setEnabled(_connection != null);
		} else if (menuName.equals("CLEAR_MENU")) {
		    component.setEnabled(_etdProcessor != null);
		} else if (menuName.equals("LOGGING_OPTIONS_MENU")) {
		    component.setEnabled(_operations != null);
		} else if (menuName.equals("TIMELINE_SHOW_RUNNING_MENU")) {
		    component.setEnabled(_etdProcessor != null);
		} else if (menuName.equals("FILTER_MENU")) {
		    component.setEnabled(_operations != null);
		} else {
			tab.menuItemShown(menu,(SybMenuItem)component,menuName);
		}
		}
	    }
	}
    }

    private LoggingTab getSelectedTab() {
	return (LoggingTab) _tabbedPane.getSelectedComponent();
    }

/**
 * Does nothing without an Operations. A null result from the dialog leaves the field unchanged.
 * Otherwise the expression replaces an empty field or is appended after a space, so "A" followed
 * by "B" gives "A B". Focus then returns to the field.
 */
private void handleAddFilter() {
	if (_operations == null)
		return;
	
    String newFilterExpression = FilterDialog.open(this, _operations);
    if (newFilterExpression != null) {
		if (_filter.isEmpty()) {
		    _filter.setText(newFilterExpression);
		} else {
		    String currentFilter = _filter.getText();
		    _filter.setText( currentFilter + " " + newFilterExpression );
		}
		_filter.requestFocusInWindow();
    }
}

    /**
     * Recent-file entry that carries its File and sets no component name. actionPerformed
     * therefore has to test for this type before the generic JMenuItem branch, which switches on
     * the name.
     */
    static class FileMenuItem extends SybMenuItem {
    	private File _file;
    
    	/**
    	 * With index 3 and path /tmp/a.sqlap the label is "&3 /tmp/a.sqlap"; with -1 it is just
    	 * the path. The tooltip always shows the full path.
    	 */
    	static FileMenuItem create(File file, int index) {
    		String label;
    		if (index == -1)
    			label = file.getPath();
    		else
    			label = "&" + Integer.toString(index) + " " + file.getPath();
    
    		FileMenuItem fmi = new FileMenuItem(label);
    		fmi._file = file;
    		fmi.setToolTipText(file.getPath());
    		return fmi;
    	}
    
    	private FileMenuItem(String label) {
    		super(label);
    	}
    
    	File getFile() {
    		return _file;
    	}
    }

    /**
     * Rebuilt from the "mruLogFiles" preference list each time the submenu opens. Each path is
     * canonicalised and kept only if it still exists, and a path whose canonicalisation throws is
     * skipped silently. Numbers come from the list position: position 0 gets 1 and position 8 gets
     * 9, while position 9 and later get none, so numbers can jump past skipped files.
     */
    private void buildRecentMenu(JMenu recentMenu) {
	recentMenu.removeAll();

	Preferences.MRUFileList logFilesList = Preferences.getMRUFileList("mruLogFiles");
	int fileCount = logFilesList.getCount();
	// An empty list produces one disabled placeholder. If the list has entries but none of the
	// files exist, the submenu stays empty with no placeholder.
	if (fileCount == 0) {
	    JMenuItem noHistory = new SybMenuItem(_bundle.get("EMPTY_SUBMENU"));
	    noHistory.setEnabled(false);
	    recentMenu.add(noHistory);
	} else {
	    for (int i = 0; i < fileCount; i++) {
			String filename = logFilesList.getFile(i);
			File file = new File(filename);
			try {
				file = file.getCanonicalFile();
				if (file.exists()) {
					FileMenuItem fmi = FileMenuItem.create(file, (i < 9) ? i + 1 : -1);
					fmi.addActionListener(this);
					recentMenu.add(fmi);
				}
			} catch (IOException e) {
			}
	    }
	}
}

	/**
	 * Merges the timeline's expression and the trimmed field text, joined by one space: timeline
	 * "A" and field " B " give "A B". Empty parts are dropped, and when both are empty the filter
	 * is null.
	 */
	private void updateFilter()
	{
		ParsedFilter filter = null;

	    String filterExpression = _timeline.getFilterExpression();
		if (!_filter.isEmpty()) {
			String text = _filter.getText().trim();
			if (filterExpression.isEmpty())
				filterExpression = text;
			else
				filterExpression = filterExpression + " " + text;
		}
		if (!filterExpression.isEmpty())
			filter = new ParsedFilter(filterExpression);

		// This is an identity comparison. Any non-null result is a newly created object and is
		// always applied; only two nulls in a row skip the update.
		if (filter != _parsedFilter)
		{
			_parsedFilter = filter;

			// A filter that requires the RUNNING state gets the timer, which reads _parsedFilter
			// on each tick and so always applies the latest filter. Any other filter, and a null
			// filter, stops the timer.
			if (filter != null && filter.getRequiredState() == ParsedFilter.State.RUNNING) {
				if (_filterUpdateTimer == null) {
			    _filterUpdateTimer = new Timer(CURRENT_TIME_REFRESH_INTERVAL, new ActionListener() {
			        @Override
			        public void actionPerformed(ActionEvent e) {
			        	_operationsTab.setFilter(_parsedFilter);
						_sqlTab.setFilter(_parsedFilter);
						_blockingTab.setFilter(_parsedFilter);
						_profilingTab.setFilter(_parsedFilter);
			        }
			    });

				}
				// restart, rather than start, puts the next tick a full interval after the filter
				// is applied directly below.
				_filterUpdateTimer.restart();
			} else {
				if (_filterUpdateTimer != null) {
					_filterUpdateTimer.stop();
				}
			}
			// The analysis tab is never given the filter, here or in the timer.
			_operationsTab.setFilter(filter);
			_sqlTab.setFilter(filter);
			_blockingTab.setFilter(filter);
			_profilingTab.setFilter(filter);
		}
	}
	
    /**
     * The dispatch order matters. Toolbar buttons are matched by identity, then the filter field,
     * then recent-file items by type, and only after that generic menu items by component name.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();
	if (source instanceof SybButton) {

	    SybButton button = (SybButton) source;
	    if (button == _saveButton) {
		handleSaveAsMenu();
	    } else if (button == _openButton) {
		handleOpenLogMenu();
	    } else if (button == _connectButton) {
		handleConnect(null);
	    } else if (button == _disconnectButton) {
		handleDisconnect("ABOUT_TO_DISCONNECT");
	    } else if (button == _copyButton) {
		// Copy acts on whichever tab is currently selected.
		LoggingTab tab = (LoggingTab) _tabbedPane.getSelectedComponent();
		tab.copy();
	    }
	} else if (source == _filter)
	{
		updateFilter();
		return;
	} else if (source instanceof FileMenuItem) {
		// Opening a recent file first offers to disconnect. Cancelling that prompt keeps the
		// current session and skips the open.
		if (handleDisconnect("ABOUT_TO_DISCONNECT_OPENING_FILE"))
			openLogFile(((FileMenuItem)source).getFile());
	} else if (source instanceof JMenuItem) {
	    JMenuItem mi = (JMenuItem) source;
	    String name = mi.getName();
	    // Names not listed in this switch, including INDEX_CONSULTANT_MENU, go to the selected
	    // tab's menuItemClicked.
	    switch (name) {
	    case "OPEN_MENU":
		handleOpenLogMenu();
		break;
	    case "SAVE_AS_MENU":
		handleSaveAsMenu();
		break;
	    case "CONNECT_MENU":
		handleConnect(null);
		break;
	    case "DISCONNECT_MENU":
			handleDisconnect("ABOUT_TO_DISCONNECT");
		break;
	    case "CLEAR_MENU":
		handleClearMenu();
		break;
	    case "CLOSE_MENU":
		handleCloseMenu();
		break;
	    case "SELECT_ALL_MENU":
		LoggingTab tab = (LoggingTab) _tabbedPane.getSelectedComponent();
		tab.selectAll();
		break;
	    case "FILTER_MENU":
		handleAddFilter();
		break;
	    case "TIMELINE_RESET_SELECTION_MENU":
	    	_timeline.resetSelection();
	    	break;
	    case "TIMELINE_SHOW_RUNNING_MENU":
	    	_timeline.showRunning();
	    	break;
	    case "VIEW_OPERATIONS_MENU":
		_tabbedPane.setSelectedComponent(_operationsTab);
		break;
	    case "VIEW_SQL_MENU":
		_tabbedPane.setSelectedComponent(_sqlTab);
		break;
	    case "VIEW_BLOCKING_MENU":
		_tabbedPane.setSelectedComponent(_blockingTab);
		break;
	    case "VIEW_PROFILING_MENU":
		_tabbedPane.setSelectedComponent(_profilingTab);
		break;
	    case "VIEW_ANALYSIS_MENU":
		_tabbedPane.setSelectedComponent(_analysisTab);
		break;
	    case "ZOOM_IN_MENU":
		_operationsTab.zoom(true);
		break;
	    case "ZOOM_OUT_MENU":
		_operationsTab.zoom(false);
		break;
        case "HIGHLIGHTING_OPTIONS_MENU":
            HighlightingDialog.open(this, _operations);
            break;
        // While live, the dialog edits a copy of the processor's options, and the copy is applied
        // only when the dialog returns true. For a loaded file, the options are read back as SQL
        // from the single attribute of the operation found by getLoggingOptionsOperationIndex and
        // shown with no connection, processor or store. If there is no such operation, the
        // attribute count is not one, or the value is empty, an error message appears instead.
        case "LOGGING_OPTIONS_MENU":
        	{
        		if (_etdProcessor != null) { // Connected
	        		ETDProcessorOptions options = new ETDProcessorOptions(_etdProcessor.getOptions());
	        		boolean ok = ETDProcessorOptionDialog.show(this, options, _connection, _etdProcessor, _operations, false, true);
	        		if (ok)
	        			_etdProcessor.setOptions(options);
        		} else {
	        		// Note if no log file is loaded then this option is disabled.
        			int i = _operations.getLoggingOptionsOperationIndex();
        			if (i != -1) {
        				UserTraceOperation operation = (UserTraceOperation) _operations.getOperation(i);
        				OperationAttributeAndValue[] attrs = operation.getOperationAttributesAndValues();
        				if (attrs != null && attrs.length == 1) {
        					String sql = attrs[0].value;
        					if (!sql.isEmpty()) {
        						ETDProcessorOptionDialog.show(this, new ETDProcessorOptions(sql), null, null, null, false, false);
        						// This break leaves the switch and skips the error message below.
        						break;
        					}
        				}
        			}
	        		SybOptionPane.showMessageDialog(this, _bundle.get("ERR_LOGGING_OPTIONS_NOT_KNOWN"), getTitle(), SybOptionPane.ERROR_MESSAGE);
        		}
        	} break;
	    case "WORKLOAD_INDEX_CONSULTANT_MENU":
		openWorkloadIndexConsultant();
		break;
	    case "HELP_ANALYZE_PERFORMANCE_MENU":
		showHelp("HELP_SQLAPROFILER_ANALYZING_PERFORMANCE_PROBLEMS");
		break;
	    case "HELP_TUTORIAL_MENU":
		showHelp("HELP_SQLAPROFILER_TUTORIAL");
		break;
	    default:
		LoggingTab tab2 = (LoggingTab) _tabbedPane.getSelectedComponent();
		tab2.menuItemClicked(mi,name);
		break;
	    }
	}
    }

    /**
     * Returns the filter expression currently parsed.
     * 
     * @return null means there is no filter
     */
    ParsedFilter getParsedFilter() {
	return _parsedFilter;
    }

    private void addFilterExpressionToMRU() {
	String filterExpression = _filter.getText();
	if (filterExpression != null)
		_mruFilters.addItem(filterExpression);
    }

	// LogonDialogClient instance used to handle successful logon (user pressed OK)
	private class MyLogonDialogClient implements LogonDialogClient {

		public MyLogonDialogClient() {
		}

		/**
		 * Accepts the logon only after the connection passes the version check. On a version
		 * mismatch the connection is closed, _connection is reset to null, the message is shown
		 * and false is returned. A failure to connect shows a message, with the driver's text
		 * where there is one, and also returns false. handleConnect reads _connection afterwards
		 * to learn whether the logon succeeded.
		 */
		@Override
		public boolean handleOK(JDialog logonDialog, LogonSource selectedLogonSource) {
			ASAConnectionInfo info = (ASAConnectionInfo) selectedLogonSource.getConnectionInfo();

			info.connectionName = PROFILER_CONNECTION_NAME;

			// A class loader taken from the caller's connection info in handleConnect is reused
			// for connections entered in the dialog.
			if (_jdbcDriverClassLoader != null)
				info.setClassLoader(_jdbcDriverClassLoader);

			try {
				_connection = JDBCDrivers.connect(info);

				// A null result means the database version is acceptable; any other value is the
				// message shown to the user.
				String s = ETDProcessor.checkDatabaseVersion(_connection);
				if (s == null)
					return true;		///////////////////////////////////// RETURN ////////////

				try {
					_connection.close();
				} catch (SQLException e) {
				}
				_connection = null;
				SybOptionPane.showMessageDialog(ServerLogWindow.this, s, getTitle(), SybOptionPane.ERROR_MESSAGE);

			} catch (ClassNotFoundException | UnsatisfiedLinkError jdbcException) {
				SybOptionPane.showMessageDialog(ServerLogWindow.this, _bundle.get("ERR_COULD_NOT_CONNECT") + "\n" + _bundle.get("ERR_COULD_NOT_CONNECT_NO_JDBC_DRIVER") + "\n" + jdbcException.getLocalizedMessage(), getTitle(), SybOptionPane.ERROR_MESSAGE);
			} catch (SQLException sqlException) {
				SybOptionPane.showMessageDialog(ServerLogWindow.this, _bundle.get("ERR_COULD_NOT_CONNECT") + "\n" + sqlException.getLocalizedMessage(), getTitle(), SybOptionPane.ERROR_MESSAGE);
			}

			return false;		///////////////////////////////////////// RETURN ////////////
		}
	}

/**
 * Steps: offer to disconnect an existing session, try the caller's info without any dialog, fall
 * back to the logon dialog, query the server's identity, create a temp file, build a new
 * Operations and ETDProcessor, ask for logging options when the server has no session yet, and
 * start the processor. Any early return or exception before the end leaves the connection to be
 * closed in the outer finally block.
 */
private void handleConnect(ASAConnectionInfo info) {
		  
	// Cancelling the disconnect prompt abandons the connect attempt entirely.
	if (_connection != null)
		if (!handleDisconnect("ABOUT_TO_DISCONNECT_CONNECTING"))
			return;

	ASADatabaseSource logonSource = new ASADatabaseSource();

	if (info != null) {
		_jdbcDriverClassLoader = info.getClassLoader();

		// If the info object specifies a 'real' connection, try to use it.
		// If this fails, display the dialog.
		if (info.canAttemptConnection()) {
			// If the connect call throws, _connection is never assigned and the logon dialog below
			// is shown. A version mismatch closes the connection and shows its message before that
			// dialog appears.
			try {
				info.connectionName = PROFILER_CONNECTION_NAME;
				_connection = JDBCDrivers.connect(info);

				String s = ETDProcessor.checkDatabaseVersion(_connection);
				if (s != null) {

					try {
						_connection.close();
					} catch (SQLException e) {
					}
					_connection = null;
					SybOptionPane.showMessageDialog(this, s, getTitle(), SybOptionPane.ERROR_MESSAGE);
				}

			} catch (ClassNotFoundException | UnsatisfiedLinkError | SQLException jdbcException) {
			}
		}
	}

	if (_connection == null) {
		// The caller's info, which may be null, pre-fills the logon dialog.
		logonSource.setInitialConnectionInfo(info);

		MyLogonDialogClient client = new MyLogonDialogClient();

		LogonDialogFactory.create(this, // Parent
				null, // StatusMonitor
				ASAComponentsImageLoader.getImage(ASAComponentsImageLoader.class, "sqlaprofiler", 1001),
				new LogonSource[]{ logonSource },
				0, // Tab index (for a single database source, 0 refers to that source).
				(LogonTool[][]) null, // IMngLogonTool
				client, 0, // Useful Help topic-id
				null); // This is a stand alone logon dialog
	}

	if (_connection == null) // User cancelled the logon dialog.
		return;		///////////////////////////////////// R E T U R N ////////////

	// The previous store is closed only once a new connection exists, so a cancelled logon leaves
	// the old data on screen.
	if (_operations != null)
		_operations.close();
	
    // Set once the connection is either in use or already closed; otherwise it is closed below.
    boolean connectionHandled = false;
    try {
	Statement stmt = _connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	try {

	    // Query database info
	    String queryDatabase = "begin\n" + "SET TEMPORARY OPTION return_date_time_as_string='off';\n"
		    + "SET TEMPORARY OPTION blocking='off';\n" + "select property('machineName'),property('serverName'),db_name();\n" + "end";

	    // One batch sets two temporary options on this connection and returns the machine, server
	    // and database names in a single row.
	    try (ResultSet rs = stmt.executeQuery(queryDatabase)) {
		rs.next();
		_machineName = rs.getString(1);
		_serverName = rs.getString(2);
		_databaseName = rs.getString(3);
	    } catch (SQLException e) {
		// sqlFailed reports the error, or treats certain codes as a lost connection. Because the
		// return happens before connectionHandled is set, the outer finally block closes the
		// connection.
		sqlFailed(e);
		return;			/////////////////////////// R E T U R N ////////////
	    }

	    // Turn auto-commit off
	    _connection.setAutoCommit(false);

	    // Create temp file for ETD uploads

	    File tempFile = null;
	    try {
		// The new Operations opens this file below as its store. deleteOnExit removes it when the
		// JVM ends.
		tempFile = FileUtil.createSecureTempFile("sqlaProfiler", null);
		tempFile.deleteOnExit();
	    } catch (IOException e) {
		SybOptionPane.showMessageDialog(this, _bundle.get("COULD_NOT_CREATE_LOCAL_TEMP_FILE") + "\n" + e.getLocalizedMessage(),
			_bundle.get("SERVER_LOG_WINDOW_ERROR_TITLE"), SybOptionPane.ERROR_MESSAGE);
			return;			/////////////////////////// R E T U R N ////////////			
	    }

	    // Constructed with true here and with false in openLogFile. The window registers as a
	    // listener so Save follows the data.
	    _operations = new Operations(true);
		_operations.addListener(this);
		
		// Save stays off until operationsAdded reports the first event of the new session.
		_saveButton.setEnabled(false);
		_saveAsMenuItem.setEnabled(false);	

	    // Setup the _etdProcessor
		
	    _etdProcessor = new ETDProcessor(_connection, _operations);
	    _etdProcessor.addListener(this);
	    
	    // When the server already has a session, its options are kept, no options dialog appears,
	    // and fireProfilingStarted is not called; listeners hear only about new sessions.
	    if (!_etdProcessor.hasExistingSession()) {
		
		// Allow the user to configure logging options
		ETDProcessorOptions options = new ETDProcessorOptions(_etdProcessor.getOptions());
		boolean ok = ETDProcessorOptionDialog.show(this, options, _connection, _etdProcessor, _operations, true, true);
		// Cancelling the options dialog drops the processor and closes the connection. Marking it
		// handled keeps the finally block away from the now-null connection.
		if (!ok) {
		    _etdProcessor = null;
			try {
				_connection.close();
			} catch (SQLException e) {
			}
		    _connection = null;
		    connectionHandled = true;
		    return;
		}
		_etdProcessor.setOptions(options);
		
		fireProfilingStarted(this);
	    }

	    // An InvalidFileException from the new temp file is ignored. Any other IOException goes to
	    // the outer IOException handler.
	    try {
		_operations.open(tempFile, null);
	    } catch (Operations.InvalidFileException e) {
		// not a problem
	    }
	    
	    // Attempt to start the processor
	    try {
		// If start fails, the details are shown and the method returns. The finally block then
		// closes the connection and drops the processor.
		_etdProcessor.start();
	    } catch (ETDProcessorException e) {
		DetailsErrorDialog.showDialog( this, getTitle(), e.getLocalizedMessage(),
			formatThrowable(e), null );
		return;			/////////////////////////// R E T U R N ///////////

	    }

	    // Update the UI
	    setTitle(_bundle.get("CONNECTED_WINDOW_TITLE", _databaseName, _serverName));
	    
	    // The UI switches to the new store only after a successful start, and every view receives
	    // the same Operations object.
	    _disconnectButton.setEnabled(true);
	    _timeline.setOperations(_operations);
	    _timeline.setConnected(true);
	    _operationsTab.setOperations(_operations);
	    _sqlTab.setOperations(_operations);
	    _blockingTab.setOperations(_operations);
	    _profilingTab.setOperations(_operations);
	    _analysisTab.setOperations(_operations);

	    // From this point the connection stays open for the processor, and the finally block
	    // leaves it alone.
	    connectionHandled = true;
	} finally {
	    // The statement is closed on every path, including the early returns above.
	    stmt.close();
	}
    } catch (SQLException e) {
	// SQL failures outside the property query, such as creating the statement or turning off
	// auto-commit, arrive here and are shown with the full cause chain.
	DetailsErrorDialog.showDialog( this, getTitle(), _bundle.get("ERR_CANT_START_PROFILING_DB_ERROR"),
		formatThrowable(e), null );
    } catch (IOException e) {
	// IOExceptions that are not invalid-file errors, for example from opening the temp file, are
	// reported as a failed connection.
	SybOptionPane.showMessageDialog(this, _bundle.get("ERR_COULD_NOT_CONNECT") + "\n" + e.getLocalizedMessage(),
		_bundle.get("SERVER_LOG_WINDOW_ERROR_TITLE"), SybOptionPane.ERROR_MESSAGE);
    } finally {
	// Every return inside the try before connectionHandled is set, and every caught exception,
	// ends here, closing and clearing the connection unless a lost connection already cleared it.
	if (!connectionHandled && _connection != null) {
	    try {
			_connection.close();
		} catch (SQLException e) {
		}
	    _connection = null;
	    // A processor that was set up but did not start stays out of use.
	    _etdProcessor = null;
	}
    }
}

/*
 * Get set up to disconnect
 * 
 * @return true to proceed with disconnection
 */
    boolean handleDisconnect(String format) {

// Prompting and teardown happen only while a processor exists. With no processor the method
// returns true at once without prompting and leaves _connection as it is.
if (_etdProcessor != null) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    // The caller's bundle key selects the prompt text, with the database name filled in; opening a
    // file, for example, passes ABOUT_TO_DISCONNECT_OPENING_FILE.
    JLabel label = new JLabel(_bundle.get(format, _databaseName));
    panel.add(label);
    panel.add(Box.createVerticalStrut(15));

    final SybCheckBox checkBox = new SybCheckBox(_bundle.get("STOP_PROFILING_AFTER_DISCONNECTING_CHECKBOX"));
    // The check box starts from the saved choice, and the new choice is saved only after OK.
    checkBox.setSelected(Preferences.getBoolean("stopProfilingBeforeDisconnecting"));
    panel.add(checkBox);

    SybMultiLineLabel explanationLabel  = new SybMultiLineLabel(_bundle.get("STOP_PROFILING_AFTER_DISCONNECTING_LABEL"), 100);
    explanationLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));	// Indent
    panel.add(explanationLabel);

    int answer = SybOptionPane.showConfirmDialog(this, panel, _bundle.get("DISCONNECTING_FROM_DATABASE_TITLE"),
	    SybOptionPane.OK_CANCEL_OPTION, SybOptionPane.WARNING_MESSAGE);
    // Any answer other than OK, including closing the dialog, cancels the caller's action.
    if (answer != SybOptionPane.OK_OPTION)
	return false;			//////////////// CANCEL ////////////

    boolean stopProfiling = checkBox.isSelected();
    Preferences.setBoolean("stopProfilingBeforeDisconnecting", stopProfiling);

    ETDProcessorStopper stopper = new ETDProcessorStopper(stopProfiling); 
    Icon cpuIcon = ASAComponentsImageLoader.getImageIcon(ASAComponentsImageLoader.class, "sqlaprofiler", 1003);
    ProgressDialog progressDialog = new ProgressDialog(this, _bundle.get("DISCONNECTING_FROM_DATABASE_TITLE"), cpuIcon,
	    stopProfiling ? _bundle.get("STOPPING_PROFILING", _databaseName) : _bundle.get("DISCONNECTING_FROM_DATABASE", _databaseName), stopper);
    progressDialog.setVisible(true);

    // A SQL error captured by the stopper while stopping is reported only after the progress
    // dialog's setVisible call has returned.
    SQLException se = stopper.getSQLException();
    if (se != null)
	sqlFailed(se);

    // Teardown order: the processor field is cleared, listeners are told, disconnect closes the
    // connection, the filter field is reset, and the title returns to the no-file text.
    _etdProcessor = null;
    fireProfilingStopped(this);
    
    disconnect();
	
	_filter.reset();
	
    setTitle(_bundle.get("NO_FILE_WINDOW_TITLE"));
}

return true;
}

/*
 * ETDProcessorStopper is used by the Disconnect menu item to do ETDProcessor.stop in the background.
 */
private class ETDProcessorStopper extends SwingWorker<Void, Void> implements ETDProcessorListener {
    /**
     * Written by sqlFailed while the processor stops, and read by handleDisconnect through
     * getSQLException once the progress dialog has returned.
     */
    private SQLException _exception;
    private boolean _stopProfiling;
    private ETDProcessor _etdProcessor;

    /*
     * @param stopProfiling
     *            If false, it leaves profiling on the server running
     */
    ETDProcessorStopper(boolean stopProfiling) {
	_stopProfiling = stopProfiling;
	// The processor is captured at construction because handleDisconnect and sqlFailed both null
	// the window's field while the stop may still be running.
	_etdProcessor = ServerLogWindow.this._etdProcessor;
    }

    SQLException getSQLException() {
	return _exception;
    }

    /**
     * Swaps the stopper in for the window as the processor's listener, so SQL errors during stop
     * are stored instead of reaching the window's sqlFailed. The window is not added back
     * afterwards.
     */
    @Override
    public Void doInBackground() {
	// Stop intercepting SQL Failures
	_etdProcessor.removeListener(ServerLogWindow.this);
	_etdProcessor.addListener(this);
	_etdProcessor.stop(_stopProfiling);
	_etdProcessor.removeListener(this);
	return null;
    }

    /**
     * Backlog and falling-behind notices that arrive during the stop are ignored.
     */
    @Override
    public void readingETDBacklog(int countOfRemainingETDFiles, int inputCountOfETDFiles) {
    }

    @Override
    public void etdProcessorIsFallingBehind() {
    }

    @Override
    public void sqlFailed(SQLException ex) {
	_exception = ex;
    }
}

// /////////////////////////////////////////////////////////////////////
// Open log file from disk
// /////////////////////////////////////////////////////////////////////

private void handleOpenLogMenu() {
	// Disconnects, after confirmation, before the chooser is shown. A session ended here stays
	// ended even if the chooser is then cancelled.
	if (!handleDisconnect("ABOUT_TO_DISCONNECT_OPENING_FILE"))
		return;
	
    SybFileChooser dialog = new SybFileChooser( 17 );
    SybFileFilter filter1 = new SybFileFilter(LOG_FILE_EXTENSION, _bundle.get("SERVER_LOG_FILE_DESCRIPTION"));
    
    dialog.setFilters( new SybFileFilter[] {
    	filter1,
    	SybFileFilter.getAllFilesFilter()
    }, 0 );
    dialog.setDefaultExtension( LOG_FILE_EXTENSION );
    
    // Repeats until a file opens or the chooser is cancelled. A failed open shows its error and
    // then reopens the chooser in the folder of the file just tried.
    do {
		File folder = Preferences.getFolder("lastFileOpenFolder");
		if (!dialog.showDialog(this, folder, null))
			break;
		
		File file = dialog.getSelectedFile();
		folder = file.getParentFile();
		Preferences.setFolder("lastFileOpenFolder", folder);
	
		if (openLogFile(file))
			break;
	} while (true);
}

/**
 * The current store is closed first. The file is then read into a new Operations by FileOpener on
 * a background thread while a progress dialog shows, and the new store is installed in every view.
 * Returns false only when the read reports an IOException.
 */
private boolean openLogFile(File file) {
	if (_operations != null)
		_operations.close();

	Operations operations = new Operations(false);

    FileOpener fileOpener = new FileOpener(operations, file);

    ProgressDialog dialog = new ProgressDialog(this, _bundle.get("OPEN_FILE_TITLE"),
		    ASAComponentsImageLoader.getImageIcon(ASAComponentsImageLoader.class, "sqlaprofiler", 1003),
		    _bundle.get("READING_FILE_LABEL", file.getName()), fileOpener);
    fileOpener.setProgressDialog(dialog);
    // Auto-close is off. The worker hides the dialog through notifyDone, which doInBackground
    // calls itself whenever open throws.
    dialog.setAutoClose(false);
    dialog.setVisible(true);
    
    // When the dialog reports a cancel, the worker's result is not examined and the code goes on
    // to install the new store.
    if (!dialog.isCancelled()) {
    	try {
	    	IOException ioException = fileOpener.get();
	    	if (ioException != null) {
	    		String message;
	    		// An EOFException and an InvalidFileException each get their own bundle message;
	    		// any other IOException uses its own localized text.
	    		if (ioException instanceof EOFException) {
	    			message = _bundle.get("ERR_THE_FILE_IS_INCOMPLETE");
	    		} else if (ioException instanceof Operations.InvalidFileException) {
	    			message = _bundle.get("ERR_NOT_A_PROFILER_FILE", file.getName());
	    		} else {
		    		message = ioException.getLocalizedMessage();
	    		}
	    		String title = getTitle();
				SybOptionPane.showMessageDialog(this, _bundle.get("ERR_COULD_NOT_OPEN_SERVER_LOG_FILE") + "\n" + message,
							title, SybOptionPane.ERROR_MESSAGE );
	    		return false;
	    	}
	    } catch (InterruptedException ie) {
	    } catch (ExecutionException ee) {
			Throwable cause = ee.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException)cause;
	    }
    }

    // Registering as a listener lets operationsAdded enable Save for the loaded data.
    _operations = operations;
	_operations.addListener(this);
	
	_saveButton.setEnabled(false);
	_saveAsMenuItem.setEnabled(false);
	
	_timeline.setOperations(_operations);
	_timeline.setConnected(false);
	_operationsTab.setOperations(_operations);
	_sqlTab.setOperations(_operations);
	_blockingTab.setOperations(_operations);
	_profilingTab.setOperations(_operations);
	_analysisTab.setOperations(_operations);
	
	_operations.notifyProfilingDataListeners();
	
    setTitle( _bundle.get("OPEN_FILE_WINDOW_TITLE", file.getName()) );
    // Only a successful open is added to the recent-files list.
    Preferences.MRUFileList logFilesList = Preferences.getMRUFileList("mruLogFiles");
    logFilesList.addFile(file);
    _tabbedPane.requestFocusInWindow();
    
    return true;
}

/**
 * The worker's result is the IOException, or null on success. Returning file errors instead of
 * throwing them lets openLogFile report them, while RuntimeExceptions are rethrown and surface
 * through get.
 */
private class FileOpener extends SwingWorker<IOException, Void> implements Operations.OpenFileProgressCallback {
	private File _file;
	private Operations _operations;
	private ProgressDialog _dlg;

	FileOpener(Operations operations, File file) {
		_operations = operations;
		_file = file;
	}

	void setProgressDialog(ProgressDialog dlg) {
		_dlg = dlg;
	}

	@Override
	public IOException doInBackground() {
		try {
			_operations.open(_file, this);
			return null;
		} catch (IOException ioException) {
			notifyDone();
			return ioException;				// Return the exception, do not throw it.
		} catch (RuntimeException rte) {
			notifyDone();
			throw rte;
		}
	}

    @Override
	public void notifyProgress(int progressValue) {
		// Forwards the reader's progress to the SwingWorker progress property, which SwingWorker
		// accepts only in the range 0 to 100.
		setProgress(progressValue);
	}

    @Override
	public void notifyDone() {
		// Called from the worker thread, so hiding the dialog is posted to the event dispatch
		// thread. setProgressDialog must have been called before execution, or _dlg is null here.
		SwingUtilities.invokeLater(new Runnable() { @Override
		public void run() {
			_dlg.setVisible(false);
		}});
	}
}

// /////////////////////////////////////////////////////////////////////
// Save to disk (this doesn't disconnect or stop profiling)
// /////////////////////////////////////////////////////////////////////

private void handleSaveAsMenu() {
    SybFileChooser dialog = new SybFileChooser( 18 );
    SybFileFilter filter1 = new SybFileFilter(LOG_FILE_EXTENSION, _bundle.get("SERVER_LOG_FILE_DESCRIPTION"));
    dialog.setFilters( new SybFileFilter[] {
    	filter1,
    	SybFileFilter.getAllFilesFilter()
    }, 0 );
    dialog.setDefaultExtension( LOG_FILE_EXTENSION );
    File file;

    // Repeats until the chosen file differs from the store's backing file, or returns when the
    // chooser is cancelled. Choosing the backing file shows an error and reopens the chooser.
    do {
		File folder = Preferences.getFolder("lastFileSaveFolder");
		if (!dialog.showDialog(this, folder, null))
			return;
		file = dialog.getSelectedFile();
		folder = file.getParentFile();
		Preferences.setFolder("lastFileSaveFolder", folder);
		
		// Confirm that the file is not our file
		if (_operations != null) {
			File operationsFile = _operations.getOperationsFile();
			if (file.equals(operationsFile)) {
				SybOptionPane.showMessageDialog(this, _bundle.get("ERR_CANT_SAVE_FILE_TO_ITSELF"), getTitle(), SybOptionPane.ERROR_MESSAGE);
			} else break;
		} else break;
	} while (true);

	// The extension is appended when missing, with the check ignoring case: "run" becomes
	// "run.sqlap", while "run.SQLAP" is kept as it is.
	String filename = file.getName();
    if (!filename.toUpperCase().endsWith(LOG_FILE_EXTENSION_WITH_DOT.toUpperCase())) {
		file = new File(file.getPath() + LOG_FILE_EXTENSION_WITH_DOT);
    }

    if (_connection != null)
	_operations.prepareForCopying();		// Live data must be prepared before the file is copied

    // Copies the store's backing file to the target. Saving neither disconnects nor changes which
    // file the window is using.
    FileCopier fileCopier = new FileCopier(_operations.getOperationsFile(), file);

    ProgressDialog progressDialog = new ProgressDialog(this, _bundle.get("SAVING_PROGRESS_TITLE"), null, _bundle.get("SAVING_PROGRESS_MESSAGE", file.getName()), fileCopier);
    progressDialog.setVisible(true);
    // Only a successful copy is added to the recent list. Interruption and execution failures are
    // ignored silently.
    if (!progressDialog.isCancelled()) {
    	try {
	    	IOException ioException = fileCopier.get();
	    	if (ioException == null) {
				Preferences.MRUFileList logFilesList = Preferences.getMRUFileList("mruLogFiles");
				logFilesList.addFile(file);
	    	} else {
				String title = getTitle();
				SybOptionPane.showMessageDialog(this, _bundle.get("ERR_COULD_NOT_SAVE_SERVER_LOG_FILE") + "\n" + ioException.getLocalizedMessage(),
						title, SybOptionPane.ERROR_MESSAGE );
	    	}
	    } catch (InterruptedException ie) {
	    } catch (ExecutionException ee) {
	    }
    }
}

// /////////////////////////////////////////////////////////////////////
// Clear
// /////////////////////////////////////////////////////////////////////

private void handleClearMenu() {
	// The menu item is enabled only while a processor exists, as menuSelected arranges.
	assert _etdProcessor != null : "Clear applies only when showing live data";

    int answer = SybOptionPane.showConfirmDialog( this, _bundle.get("PROFILER_WINDOW_CONFIRM_CLEAR"),
    		_bundle.get("CONFIRM_TITLE"), SybOptionPane.YES_NO_OPTION, SybOptionPane.WARNING_MESSAGE);
    if (answer == SybOptionPane.YES_OPTION) {
	// The processor stays paused while its files are deleted and the cache is cleared, and resumes
	// only after both steps.
	_etdProcessor.pause();
	_etdProcessor.deleteETDFiles();
	_operations.clearCache();
	_etdProcessor.resume();
    }
}

	/**
	 * Public way for other code to close the window. False means the user cancelled the disconnect
	 * prompt and the window stays open.
	 */
	public boolean close() {
	return handleCloseMenu();
    }

/**
 * Teardown order: disconnect prompt, store close, preference save, listener removal, dispose,
 * timer stop, and finally the destroyed flag.
 */
private boolean handleCloseMenu() {
	// The prompt appears only while connected, and cancelling it keeps the window open.
	if (_connection != null)
		if (!handleDisconnect("ABOUT_TO_DISCONNECT_CLOSING"))
			return false;
	
	if (_operations != null)
		_operations.close();
	
	savePreferences();
	
	removeWindowListener(this);
	// Removes the window from the static preference listeners so it is no longer called after
	// disposal.
	Preferences.removePreferenceChangeListener(this);
    setVisible(false);
    
    dispose(); // prevents further use of this window object

    if (_filterUpdateTimer != null)
	_filterUpdateTimer.stop();
    _isDestroyed = true;  // Code like Runnables held by the timer can still try to access dead controls, even after the timer.stop()

	return true;
}

// /////////////////////////////////////////////////////////////////////
// Disconnect and stop profiling
// /////////////////////////////////////////////////////////////////////

private void disconnect() {
    // Clears _connection and marks the timeline disconnected even if close throws. The store is
    // then marked disconnected and prepared for copying, which handleSaveAsMenu does itself only
    // while connected.
    if (_connection != null) {
	try {
	    if (!_connection.isClosed())
			_connection.close();
	} catch (SQLException e) {
	} finally {
	    _connection = null;
		_timeline.setConnected(false);
	}
	
		_operations.setConnected(false);
		_operations.prepareForCopying();
    }
	// The Disconnect button is disabled even when there was no connection.
	_disconnectButton.setEnabled(false);
}

// /////////////////////////////////////////////////////////////////////
// Window
// /////////////////////////////////////////////////////////////////////

/*
 * Returns the filter expression entered by the user, or null if none.
 */
String getFilterExpression() {
	// Returns null, never an empty string, when there is no filter text, and null after the window
	// has been destroyed.
	if (_isDestroyed)
		return null;		/////////////////////// R E T U R N ////////////
	
	String filterExpression;

	if (_filter.isEmpty()) {
	    filterExpression = null;
	} else {
	    filterExpression = _filter.getText();
		if (filterExpression.isEmpty())
			filterExpression = null;
	}
	
	return filterExpression;
}

void setFilterExpression(String expr) {
	if (_isDestroyed)
		return;		/////////////////////// R E T U R N ////////////
	_filter.setText(expr);

	// Does not addFilterExpressionToMRU(), that is done when the user presses Enter
}

void selectOperationInOperationsTab(int index) {
    _tabbedPane.setSelectedComponent(_operationsTab);
    _operationsTab.requestFocusInWindow();
	_operationsTab.selectOperation(index);
}

/**
 * Bounds are saved only in the NORMAL state, so a maximised window keeps its last normal bounds
 * for the next restore.
 */
private void savePreferences() {
	int windowState = this.getExtendedState();
	Preferences.setInteger("windowState", windowState);
	if (windowState == Frame.NORMAL)
		Preferences.setRectangle("windowPosition", getBounds());

	Preferences.setInteger("toolbarDividerLocation", _toolbarSplitPane.getDividerLocation());
	
	_operationsTab.savePreferences();
	
	try {
	    Preferences.save();
	} catch (IOException e) {
	    SybOptionPane.showMessageDialog(this, _bundle.get("ERR_COULD_NOT_SAVE_PREFERENCES") + "\n" + e.getLocalizedMessage(), getTitle(), SybOptionPane.ERROR_MESSAGE);
	}
}

/**
 * If loading fails, the method returns before setting bounds, highlight filters or the preference
 * listener. The frame keeps its default size and the static filters keep their current values.
 */
private void loadPreferences() {
    try {
    	Preferences.load();
    } catch (IOException ex) {
		SybOptionPane.showMessageDialog(this, _bundle.get("ERR_COULD_NOT_LOAD_PREFERENCES") + "\n" + ex.getLocalizedMessage(), getTitle(), SybOptionPane.ERROR_MESSAGE);
		return;
    }

    Rectangle rect = Preferences.getRectangle("windowPosition");
    if (rect == null) {
    	// Worked example: a 1920x1080 work area at 0,0 gives w=1280 and h=720, x=(1920-1280)/2=320
    	// and y=(1080-720)/3=120.
    	Rectangle wa = UIUtils.getWorkArea();

    	// choose a size (about 2/3 of the visible portion of the screen) and then position it there
    	int w = (wa.width*2) / 3;
    	int h = (wa.height*2) / 3;
    	int x = wa.x + (wa.width - w) / 2;			// center horizontally
    	int y = wa.y + (wa.height - h) / 3;			// about 1/3 of the extra space above the rectangle
    	rect = new Rectangle(x, y, w, h);
    }
    setBounds(rect);
    UIUtils.ensureWindowIsVisible(this);
    // For example, a saved ICONIFIED|MAXIMIZED_BOTH state is restored as MAXIMIZED_BOTH, so the
    // window never opens minimised.
    setExtendedState(Preferences.getInteger("windowState") & ~Frame.ICONIFIED);	// Turn off ICONIFIED flag, if present

    // These fields are static, so the last window to load preferences sets them for every window.
    _purpleHighlightingFilter = createParsedFilterFromPreferences("purpleHighlightingRule");
    _blueHighlightingFilter = createParsedFilterFromPreferences("blueHighlightingRule");
    _greenHighlightingFilter = createParsedFilterFromPreferences("greenHighlightingRule");
    _yellowHighlightingFilter = createParsedFilterFromPreferences("yellowHighlightingRule");
    _orangeHighlightingFilter = createParsedFilterFromPreferences("orangeHighlightingRule");
    _redHighlightingFilter = createParsedFilterFromPreferences("redHighlightingRule");

    // Registered here and removed again in handleCloseMenu.
    Preferences.addPreferenceChangeListener(this);
}

/**
 * A null or empty preference string means there is no rule, and the result is null.
 */
private ParsedFilter createParsedFilterFromPreferences(String name) {
    String filterExpression = Preferences.getString(name);
    ParsedFilter result = null;
    if (filterExpression != null && !filterExpression.isEmpty())
	result = new ParsedFilter(filterExpression);
    return result;
}

/**
 * Unknown names throw IllegalArgumentException. A known name still returns null when its rule is
 * empty.
 */
static ParsedFilter getHighlightingFilter(String name) {
	ParsedFilter filter;
	
    switch (name) {
    case "purpleHighlightingRule":
	filter = _purpleHighlightingFilter;
	break;
    case "blueHighlightingRule":
	filter = _blueHighlightingFilter;
	break;
    case "greenHighlightingRule":
	filter = _greenHighlightingFilter;
	break;
    case "yellowHighlightingRule":
	filter = _yellowHighlightingFilter;
	break;
    case "orangeHighlightingRule":
	filter = _orangeHighlightingFilter;
	break;
    case "redHighlightingRule":
	filter = _redHighlightingFilter;
	break;
    default:
	throw new IllegalArgumentException(name);
    }
    
    return filter;
}

/**
 * Rebuilds only the highlight rule that changed. Every preference change, related or not, repaints
 * the tabs.
 */
@Override
public void preferenceChange(String key, Object oldValue, Object newValue) {
    if (key.equals("purpleHighlightingRule")) {
	_purpleHighlightingFilter = createParsedFilterFromPreferences(key);
    } else if (key.equals("blueHighlightingRule")) {
	_blueHighlightingFilter = createParsedFilterFromPreferences(key);
    } else if (key.equals("greenHighlightingRule")) {
	_greenHighlightingFilter = createParsedFilterFromPreferences(key);
    } else if (key.equals("yellowHighlightingRule")) {
	_yellowHighlightingFilter = createParsedFilterFromPreferences(key);
    } else if (key.equals("orangeHighlightingRule")) {
	_orangeHighlightingFilter = createParsedFilterFromPreferences(key);
    } else if (key.equals("redHighlightingRule")) {
	_redHighlightingFilter = createParsedFilterFromPreferences(key);
    }

    // Update the tabs
    _tabbedPane.repaint();
}

    @Override
    public void windowActivated(WindowEvent e) {
	repaint();			// Selection colours depend on whether the window is active
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
	repaint();			// Selection colours depend on whether the window is active
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    /**
     * Closing the window follows the same path as the Close menu, including the disconnect prompt.
     * Because the default close operation does nothing, cancelling that prompt leaves the window
     * open.
     */
    @Override
    public void windowClosing(WindowEvent e) {
	handleCloseMenu();
    }

    /**
     * The three named codes are treated as a lost connection. Any running processor is stopped in
     * the background while profiling on the server is left on, the session fields are cleared, and
     * the window shows its no-file title. For any other error, one with code 0 and no SQL state is
     * described by its own message and its cause chain; anything else gets a generic message and
     * the full chain.
     */
    @Override
    public void sqlFailed(SQLException ex) {
	final int NO_RESULT_SET_FOR_EXPRESSION = -85;
	final int STATEMENT_KILLED = -100;
	final int REQUEST_TO_SERVER_FAILED = -308;
	String message;
	Throwable throwable;
	int code = ex.getErrorCode();
	String sqlState = ex.getSQLState();
	if (code == NO_RESULT_SET_FOR_EXPRESSION || code == STATEMENT_KILLED || code == REQUEST_TO_SERVER_FAILED) {
	    // Before the first session is set up, there is no processor to stop and no data.
	    if (_etdProcessor != null) {
		// The stopper runs through execute, off the event thread, and nothing waits for it to
		// finish.
		ETDProcessorStopper stopper = new ETDProcessorStopper(false); 
		stopper.execute();
	    }
	    _etdProcessor = null;
	    _connection = null; // To keep the application from trying to disconnect later
	    if (_operations != null)
		_operations.setConnected(false);
	    SybOptionPane.showMessageDialog(this, _bundle.get("ERR_LOST_DATABASE_CONNECTION", _databaseName), getTitle(), SybOptionPane.ERROR_MESSAGE);
	    _disconnectButton.setEnabled(false);
	    setTitle(_bundle.get("NO_FILE_WINDOW_TITLE"));
	} else {
	    if (code == 0 && sqlState == null) {
		message = ex.getLocalizedMessage();
		throwable = ex.getCause();
	    } else {
		message = _bundle.get("ERR_COMMUNICATING_WITH_DATABASE");
		throwable = ex;
	    }
	    DetailsErrorDialog.showDialog(this, getTitle(), message, formatThrowable(throwable), null);
	}
    }

/**
 * Walks the cause chain, writing each message on its own line with a blank line between causes. An
 * SQLException with both a nonzero code and a state also gets a details line. For example, a
 * SQLException with one cause gives: message, details, blank line, cause message.
 */
private String formatThrowable(Throwable throwable) {
	Throwable t = throwable;
	StringBuilder sb = new StringBuilder();
	while (t != null) {
	    if (sb.length() != 0)
		sb.append('\n');
	    sb.append(t.getLocalizedMessage());
	    sb.append('\n');
	    
	    if (t instanceof SQLException) {
		SQLException s = (SQLException) t;
		int code = s.getErrorCode();
		String state = s.getSQLState();
		if (code != 0 && state != null) {
		    sb.append(_bundle.get("ERR_SQL_EXCEPTION_DETAILS", code, state));
		    sb.append('\n');
		}
	    }
	    
	    t = t.getCause();
	}
	return sb.toString();
}

    /**
     * A remaining count of zero hides and drops any held backlog dialog. A dialog is created only
     * when none is held and the count is 1, and UI notifications from the store are suspended
     * until its setVisible call returns. Any other nonzero count only updates the progress of a
     * dialog that is still held.
     */
    @Override
    public void readingETDBacklog(int countOfRemainingETDFiles, int inputCountOfETDFiles) {
	if (countOfRemainingETDFiles == 0) { // signal that the backlog is empty
	    if (_etdFileBacklogDialog != null) {
		_etdFileBacklogDialog.setVisible(false);
		_etdFileBacklogDialog = null;
	    }
	} else {
	    if (_etdFileBacklogDialog == null && countOfRemainingETDFiles == 1) {
		_operations.enableUINotifier(false);			// Suspend UI notifications while the backlog dialog is shown
		_etdFileBacklogDialog = new ReadingBacklogDialog(this, _databaseName, inputCountOfETDFiles);
		_etdFileBacklogDialog.setVisible(true);
		_operations.enableUINotifier(true);
		_etdFileBacklogDialog = null;
	    } else if (_etdFileBacklogDialog != null) {
		_etdFileBacklogDialog.setProgressValue(countOfRemainingETDFiles);
	    }
	}
    }

    // Only display the falling-behind warning once
    private boolean _notifyETDProcessorIsFallingBehind = true;

    @Override
    public void etdProcessorIsFallingBehind() {
	// The flag belongs to this window and is never reset, so only one warning is shown per window,
	// even across reconnects.
	if (_notifyETDProcessorIsFallingBehind) {
	    _notifyETDProcessorIsFallingBehind = false;
	    SybOptionPane.showMessageDialog(this, _bundle.get("PROFILER_PERFORMANCE_WARNING_TEXT"),
		    _bundle.get("PROFILER_PERFORMANCE_WARNING_TITLE"), SybOptionPane.WARNING_MESSAGE);
	}
    }

    /**
     * Creates the shared help manager on first use; every window reuses it afterwards.
     */
    static void showHelp(String topic) {
	if (_saHelpManager == null)
	    _saHelpManager = new SAHelpManager();
	_saHelpManager.showHelpIndex(topic);
    }

    /**
     * Has no effect when there is no processor, for example while showing a loaded file.
     */
    void resetProfilingCounters() {
		if (_etdProcessor != null)
			_etdProcessor.requestResetProfilingData();
    }

    /**
     * Returns the start time of the first stored operation, or 0 when there is no store or the
     * store is empty.
     */
    long getLoggingStartTime() {
    	long t;
    	
		if (_operations == null || _operations.getOperationCount() == 0)
			t = 0;
		else {
			Operation firstOperation = _operations.getOperation(0);
			t = firstOperation.getStartTime();
		}
		
		return t;
    }

    /**
     * While live, returns the processor's last scan time. For a loaded file, returns the start
     * time of the last operation (its start, not its end), or 0 when there is none.
     */
    long getLoggingEndTime() {
		if (_etdProcessor != null) {
		    return _etdProcessor.getLastScanTime();
		} else {
	    	long t;
	    	int operationCount = (_operations != null) ? _operations.getOperationCount() : 0;
			if (operationCount == 0)
				t = 0;
			else {
				Operation lastOperation = _operations.getOperation(operationCount - 1);
				t = lastOperation.getStartTime();
			}
			
			return t;
		}
    }

	/**
	 * Use this instead of JTable.getSelectionBackground(). The colour depends on whether the cell is selected
	 * and, for highlighted rows, on whether the table's window is active.
	 */
	static Color getTableCellBackground(JTable table, boolean isSelected, boolean cellHasFocus, boolean isRedOrBlue) {
		Color color;

		// Unselected cells use the table's background. Selected highlighted rows use the UI
		// selection background while the window is active and the light grey otherwise. Other
		// selected cells use the table's own selection background. windowActivated and
		// windowDeactivated repaint so these colours follow activation.
		if (!isSelected)
			color = table.getBackground();
		else {
			if (!isRedOrBlue)
				color = table.getSelectionBackground();
			else {
				// The table must be inside a window here, since the result of getWindowAncestor is
				// used without a null check.
				Window window = SwingUtilities.getWindowAncestor(table);

				if (window.isActive())
					color = UIUtils.getSelectionBackground();
				else
					color = UNFOCUSED_SELECTION_COLOR;
			}
		}

		return color;
	}

	/**
	 * Use this instead of JTable.getSelectionForeground(). The colour depends on whether the cell is selected
	 * and on whether the table's window is active.
	 */
	static Color getTableCellForeground(JTable table, boolean isSelected, boolean cellHasFocus) {
		Color color;

		// Unselected cells use the look-and-feel table foreground, not the table's own. Selected
		// cells use the look-and-feel selection foreground in an active window and the table's
		// foreground otherwise.
		if (!isSelected)
			color = UIManager.getColor("Table.foreground");
		else {
			Window window = SwingUtilities.getWindowAncestor(table);

			if (window.isActive())
				color = UIManager.getColor("Table.selectionForeground");
			else
				color = table.getForeground();
		}

		return color;		///////////// R E T U R N //////////
	}

    Connection getConnection() {
	return _connection;		//////////// R E T U R N //////////////
    }

    /**
     * Requires a connection and the server's major version. The last save folder is passed in a
     * one-element array to the wizard, and any non-null value found there afterwards is saved back
     * to preferences.
     */
    void openIndexConsultant(String taskName) {
		if (_connection == null) {
		    SybOptionPane.showMessageDialog(this, _bundle.get("INDEX_CONSULTANT_ERR_NEEDS_CONNECTION"), _bundle.get("INDEX_CONSULTANT_TITLE"), SybOptionPane.WARNING_MESSAGE);
		    return;
		}
		int serverVersion;
		try {
			DatabaseMetaData metaData = _connection.getMetaData();
			serverVersion = metaData.getDatabaseMajorVersion();
		} catch (SQLException e) {
			SybOptionPane.showMessageDialog(this, _bundle.get("INDEX_CONSULTANT_ERR_CANT_GET_DB_VERSION"), _bundle.get("INDEX_CONSULTANT_TITLE"), SybOptionPane.WARNING_MESSAGE);
		    return;
		}
	
	    final String[] lastfolder = new String[1];
	    File file = Preferences.getFolder("lastFileSaveFolder");
	    // A missing folder, a path that no longer exists, or a path that names a regular file is
	    // passed as null.
	    if (file == null || file.isFile() || !file.exists())
	    	lastfolder[0] = null;
	    else
	    	lastfolder[0] = file.getAbsolutePath();
	    
            IndexWizard.create(this, _connection, taskName, lastfolder, 0, 0L, serverVersion);
	    
	    if (lastfolder[0] != null) {
			file = new File(lastfolder[0]);
	    	Preferences.setFolder("lastFileSaveFolder", file);
	    }
    }

	/**
	 * Uses the same folder handling as openIndexConsultant, but passes the current store instead
	 * of a server version.
	 */
	void openWorkloadIndexConsultant() {
		if (_connection == null) {
		    SybOptionPane.showMessageDialog(this, _bundle.get("INDEX_CONSULTANT_ERR_NEEDS_CONNECTION"), _bundle.get("INDEX_CONSULTANT_TITLE"), SybOptionPane.WARNING_MESSAGE);
		    return;
		}
	
	    final String[] lastfolder = new String[1];
	    File file = Preferences.getFolder("lastFileSaveFolder");
	    if (file == null || file.isFile() || !file.exists())
	    	lastfolder[0] = null;
	    else
	    	lastfolder[0] = file.getAbsolutePath();
	    
		WorkloadIndexConsultant.create(this, _operations, _connection, lastfolder);
	    
	    if (lastfolder[0] != null) {
			file = new File(lastfolder[0]);
	    	Preferences.setFolder("lastFileSaveFolder", file);
	    }
	    
	}
	
    /**
     * The list is static and shared by all windows. Access is synchronized because the fire
     * methods copy it under the same lock.
     */
    public static void addListener( Listener listener ) {
    synchronized( _listeners ) {
        _listeners.add( listener );
    }
    }

    public static void removeListener( Listener listener ) {
    synchronized( _listeners ) {
        _listeners.remove( listener );
    }
    }

    /**
     * Off the event thread the call reposts itself to that thread. On it, the list is copied under
     * the lock and listeners are called outside the lock, last registered first, so a listener may
     * add or remove listeners while it is being called.
     */
    private static void fireProfilingStarted( final ServerLogWindow profiler ) {
	if (SwingUtilities.isEventDispatchThread()) {
		Listener[] array;
	
	    synchronized (_listeners) {
			array = new Listener[_listeners.size()];
			_listeners.toArray( array );
	    }
	    
	    for (int i = array.length - 1; i >= 0; i--) {
	    	Listener listener = array[i];
			listener.profilingStarted(profiler, profiler._machineName, profiler._serverName, profiler._databaseName);
	    }
	} else {
	    SwingUtilities.invokeLater(new Runnable(){
		@Override
		public void run() {
		    fireProfilingStarted(profiler);
		}});
	}
    }

    /**
     * Mirrors fireProfilingStarted: same thread handoff, same copy under the lock, same reverse
     * order.
     */
    private static void fireProfilingStopped( final ServerLogWindow profiler ) {
	if (SwingUtilities.isEventDispatchThread()) {
		Listener[] array;
	
	    synchronized (_listeners) {
			array = new Listener[_listeners.size()];
			_listeners.toArray( array );
	    }
	    
	    for (int i = array.length - 1; i >= 0; i--) {
	    	Listener listener = array[i];
			listener.profilingStopped(profiler, profiler._machineName, profiler._serverName, profiler._databaseName);
	    }
	} else {
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    fireProfilingStopped(profiler);
		}});
	}
    }

	/**
	 * The Save button and the Save As item are switched together, both off here and both on in
	 * operationsAdded.
	 */
	@Override
	public void allOperationsRemoved() {
		_saveButton.setEnabled(false);
		_saveAsMenuItem.setEnabled(false);
	}

	@Override
	public void operationsAdded(int firstPosition, int lastPosition) {
		_saveButton.setEnabled(true);
		_saveAsMenuItem.setEnabled(true);
	}

	@Override
	public void operationUpdated(int pos, Operation operation) {
	}
	
	@Override
	public void connectionAdded(int connectionID) {
	}

	@Override
	public void profilingDataUpdated(Vector<ProfilingSummaryData> summaryData,
									 Vector<ProfilingLineData> lineData,
									 ProfilingSource source,
									 boolean hasBaseline) {
	}
	
	/**
	 * Set while handleIOException shows its dialog, so a further error arriving during that call
	 * is dropped instead of opening a second dialog.
	 */
	private boolean _isShowingErrorMessage = false;

	/**
	 * Joins the messages of the cause chain one per line, without the blank lines and SQL code
	 * details that formatThrowable adds.
	 */
	@Override
	public void handleIOException(String message, IOException throwable) {
		if (!_isShowingErrorMessage) {
			_isShowingErrorMessage = true;
			
		    StringBuilder sb = new StringBuilder();
		    
			Throwable t = throwable;
		    while (t != null) {
			if (sb.length() > 0)
			    sb.append('\n');
			sb.append(t.getLocalizedMessage());
			t = t.getCause();
		    }
		    
		    DetailsErrorDialog.showDialog(this, getTitle(), message, sb.toString(), null);
		    
		    _isShowingErrorMessage = false;
		}
	}
	
	private static boolean dbgEnabled() {
	    return false;
	}

	/**
	 * Sizes each column in the given table to fit its content. If headerColumnToCompensate is not -1 and
	 * the columns together are narrower than the enclosing viewport, the remaining width is added to that column.
	 * 
	 * @param table
	 *            The table whose columns we are sizing to their content.
	 * @param headerColumnToCompensate
	 *            The model index of the column that receives the remaining width, or -1 for none.
	 */
	public static void tableDoLayout(JTable table, int headerColumnToCompensate) {

		// The compensating column is given as a model index and converted to a view index, because
		// the column model below is indexed by view position.
		int headerColumnViewIndex = (headerColumnToCompensate != -1) ? table.convertColumnIndexToView(headerColumnToCompensate) : -1;
		int cumulativeWidth = 0;

		// Don't resize the columns while the user is dragging a column border
		JTableHeader header = table.getTableHeader();
		final boolean isResizingColumn = (header != null && header.getResizingColumn() != null);
		if (isResizingColumn) {
			return;
		}

		TableColumnModel columnModel = table.getColumnModel();
		// Every column is sized first. The sum of the new widths then decides whether any viewport
		// width is left over for the compensating column.
		for (int c = 0; c < columnModel.getColumnCount(); c++) {
			TableColumn nextColumn = columnModel.getColumn(c);
			
			tableSizeColumnToFit(table, nextColumn);
			
			int w = nextColumn.getWidth();
			cumulativeWidth += w;
		}

		// Give the remaining width to headerColumnToCompensate so that the columns fill the viewport.
		if (headerColumnViewIndex != -1) {
			JViewport vport = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, table);
			if (vport != null) {
				int extentWidth = vport.getExtentSize().width;
				// Columns totalling 600 in an 800-wide viewport give the compensating column 200
				// more. If the columns already fill or exceed the viewport, nothing changes.
				if (cumulativeWidth < extentWidth) {
					TableColumn compensatingColumn = columnModel.getColumn(headerColumnViewIndex);
					int lw = compensatingColumn.getWidth() + (extentWidth-cumulativeWidth);

					compensatingColumn.setPreferredWidth(lw);
					compensatingColumn.setWidth(lw);
				}
			}
		}
	}

	// Sizes a column to fit its header and its first rows, within fixed limits.
	private static void tableSizeColumnToFit(JTable table, TableColumn column) {
		// The intercellular width plus 4 is added to the measured width below, and the total is
		// clamped to the range 32 to 200.
		Dimension interCellSpacing = table.getIntercellSpacing();
		int MAX_ROWS_CHECKED = 100;
		// Only the first 100 rows are measured, so a wider cell further down can be clipped.
		final int ROWS_CHECKED = Math.min(MAX_ROWS_CHECKED, table.getRowCount());

		int currentWidth;
		// Renderers are called with the view column index, derived here from the column's model
		// index.
		int viewModelIndex = table.convertColumnIndexToView(column.getModelIndex());

		TableCellRenderer headerRenderer = column.getHeaderRenderer();
		if (headerRenderer == null) {
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				headerRenderer = header.getDefaultRenderer();
			}
		}
		if (headerRenderer != null) {
			Object headerValue = column.getHeaderValue();
			Component headerComponent = headerRenderer.getTableCellRendererComponent(table, headerValue, false, false, -1, viewModelIndex);
			Dimension d = headerComponent.getPreferredSize();
			currentWidth = d.width;
		} else
			currentWidth = 0;

		// Reserve room for the sort indicator in columns that are not sorted.
		RowSorter<?> sorter = table.getRowSorter();
		// A column that appears in any sort key gets no extra width. Every other column, and every
		// column of a table without a sorter, gets 16 more pixels.
		if (sorter != null) {
			boolean sorted = false;
			List<?> sortOrder = sorter.getSortKeys();
			for (int i = 0; i < sortOrder.size(); i++) {
				RowSorter.SortKey key = (RowSorter.SortKey) sortOrder.get(i);
				int sk = key.getColumn();
				if (sk == column.getModelIndex()) {
					sorted = true;
					break;
				}
			}

			if (!sorted) {
				currentWidth += 16;
			}
		} else {
			currentWidth += 16;
		}

		for (int i = 0; i < ROWS_CHECKED; ++i) {

			TableCellRenderer cellRenderer = table.getCellRenderer(i, viewModelIndex);
			Component component = cellRenderer.getTableCellRendererComponent(table, table.getValueAt(i, viewModelIndex), false, false, i, viewModelIndex);
			Dimension d = component.getPreferredSize();
			currentWidth = Math.max(currentWidth, d.width);
		}

		final int MAX_WIDTH = 200;
		final int MIN_WIDTH = 32;
		// Worked example: a header of 50 becomes 66 with the 16 pixels, the widest cell is 120,
		// and the intercellular width is 1, so min(120+5, 200) gives 125. A 300-wide cell is
		// capped at 200, and a rowless column whose header measures 10 gives 10+16+5=31, raised to
		// 32.
		currentWidth = Math.min(currentWidth + (interCellSpacing.width + 4) /* highlighted area decoration insets */, MAX_WIDTH);
		currentWidth = Math.max(currentWidth, MIN_WIDTH);

		column.setPreferredWidth(currentWidth);
		column.setWidth(currentWidth);
	}

}
