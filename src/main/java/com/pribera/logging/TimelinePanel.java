/*
 * Draws a strip chart of server performance samples (CPU, disk IO, network IO and active request
 * count) across the logging time span, and turns mouse gestures on that chart into a time filter
 * for the log. KPIProcessor supplies the samples and reports new or cleared data through the
 * Listener callbacks. A short one-shot timer batches new samples before refresh lays out the tick
 * marks and sets _graphStartTime and _graphEndTime. The mode, together with _cursor1Time and
 * _cursor2Time, is the shared selection state: the mouse handlers and the two links change it
 * through setMode, floating CursorPanel markers in the frame's layered pane show it, and
 * fireFilterChanged tells listeners, which read the result back through getFilterExpression.
 * GraphPanel's time/pixel conversions serve both painting and hit testing, and they depend on the
 * graph bounds that refresh sets.
 */
package com.pribera.logging;

import com.pribera.logging.KPIProcessor.KPIData;
import com.sybase.util.HTMLUtil;
import com.sybase.util.HypertextButton;
import com.sybase.util.SybLabel;
import com.sybase.util.UIUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Acts as the single listener for its own links, the graph panel and all three cursor panels. Each
 * mouse handler therefore first converts the event point from whichever component sent it into
 * graph panel coordinates.
 */
class TimelinePanel extends javax.swing.JPanel
    implements KPIProcessor.Listener,
               java.awt.event.ActionListener,
               java.awt.event.ComponentListener,
               java.awt.event.MouseListener,
               java.awt.event.MouseMotionListener
{
    /**
     * The current mode decides which markers are visible, how they are drawn, how mouse presses
     * are interpreted and which text getFilterExpression returns.
     */
    enum Mode
    {
        ALL,            // All data points; cursors mark the start and end of the data
        RUNNING,        // Show queries that are still running
        POINT_IN_TIME,  // Show queries that were running at a point in time; cursor 1 appears at _cursor1Time
        RANGE,          // Show queries that were running during a period of time; cursor 1 appears at
                        // _cursor1Time, cursor 2 appears at _cursor2Time
    }

    /**
     * Localized strings for the links, tooltips, the collecting-data message and the filter
     * keywords written by getFilterExpression.
     */
    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * Fixed pattern with millisecond precision, used only by getFilterExpression, so cursor times
     * are written into the filter text the same way whatever the user's locale.
     */
    private static SimpleDateFormat _canonicalDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private ServerLogWindow _serverLogWindow;
    private Operations _operations;
    private KPIProcessor _kpiProcessor;
    /**
     * Set through setConnected; when fewer than two samples exist, paint shows the collecting-data
     * message only while this is true.
     */
    private boolean _isConnected;

    /**
     * Starts in ALL; every later change goes through setMode, which also places the markers for
     * the new mode.
     */
    private Mode _mode = Mode.ALL;

    // If the mode is POINT_IN_TIME, cursor1 shows the time that was selected.
    // If the mode is RUNNING, _cursor1Time is the same as _graphEndTime.
    // If the mode is RANGE, cursor1 is at _cursor1Time and cursor2 is at _cursor2Time
    private long _cursor1Time;
    /**
     * Used only in ALL and RANGE; each mouse release in RANGE swaps the two times so that this one
     * is not smaller than _cursor1Time.
     */
    private long _cursor2Time;

    /**
     * Set in mousePressed and cleared in mouseReleased; mouseDragged moves only the cursor named
     * here, and showTimeToolTip uses it to pick which end of a range the pointer is moving.
     */
    private int _draggingCursor;    // 0 = not dragging, 1 = dragging cursor 1, 2 = dragging cursor 2

    private static final int INTERNAL_BORDER_WIDTH = 3;         // Border around the panel itself
    private static final int AXIS_LINE_WIDTH = 1;
    private static final int DATA_HEIGHT = 48;
    /**
     * The plotted area plus its top and bottom axis lines: 2 * 1 + 48 = 50 pixels. Tick marks
     * start right below this height.
     */
    private static final int GRAPH_HEIGHT = 2 * AXIS_LINE_WIDTH + DATA_HEIGHT;
    /**
     * Tick sizes are used both to paint the ticks and, in resetFontsAndColors, to compute the
     * graph panel's height.
     */
    static final int MINOR_TICK_HEIGHT = 4;
    static final int TICK_HEIGHT = 8;
    static final int TICK_LABEL_VERTICAL_SPACING = 2;

    /**
     * Palette for the four data series; the tooltip's color swatches reuse the same values so the
     * legend matches the lines.
     */
    private static final Color BLUE = new Color(79, 129, 189);
    private static final Color RED = new Color(192, 80, 77);
    private static final Color GREEN = new Color(155, 187, 89);
    private static final Color PURPLE = new Color(128, 100, 162);
    private static final Color TEAL = new Color(75, 172, 198);
    private static final Color ORANGE = new Color(247, 150, 70);

    // Data colors
    private Color CPU_DATA_COLOR = ORANGE;
    /**
     * Each series color is read both by paintComponent and by showDataToolTip, which draws a
     * swatch of it beside the value.
     */
    private Color DISKIO_DATA_COLOR = BLUE;
    private Color NETWORKIO_DATA_COLOR = GREEN;
    private Color REQUEST_COUNT_DATA_COLOR = PURPLE;
    /**
     * Background of suboptimal performance intervals in the plot, and the swatch beside an
     * interval's description in the data tooltip.
     */
    static final Color REDUCED_PERFORMANCE_COLOR = UIUtils.tint(SystemColor.window, Color.red, .13f);

    // Components
    private SybLabel _label;
    /**
     * Stays disabled until setConnected(true); clicking it switches to RUNNING through
     * actionPerformed.
     */
    private HypertextButton _showRunningButton;
    private HypertextButton _resetSelectionButton;
    private GraphPanelToolTip _tooltip;
    /**
     * Transient marker that follows the pointer while hovering or dragging; it is hidden on
     * refresh, click, release, exit to unrelated components and window deactivation.
     */
    private CursorPanel _dashedCursor;
    /**
     * Markers for the selection; in ALL they sit on the two axis lines, in RUNNING and
     * POINT_IN_TIME only cursor 1 shows.
     */
    private CursorPanel _cursor1CursorPanel;
    private CursorPanel _cursor2CursorPanel;

    // Fonts and colors
    private Color _labelColor;
    private Color _hyperlinkColor;
    private Color _axisColor;
    private Color _tickColor;
    private Color _backgroundColor;
    private Color _selectionBorderColor;
    private Color _selectionBackgroundColor;
    private Color _cursorColor;
    private Font _tickLabelFont;
    /**
     * Both metrics come from _tickLabelFont in resetFontsAndColors; the height sizes the graph
     * panel and the ascent sets the tick label baseline.
     */
    private int _tickLabelHeight;
    private int _tickLabelAscent;

    // Graph
    private int _graphPanelHeight = 100;

    /**
     * Filled by TimeScale.layoutTicks in refresh, with positions counted from the plot's left
     * edge; a null label marks a minor tick. It stays empty until a refresh runs with data, which
     * the refresh timer uses to detect the first samples after a clear.
     */
    private ArrayList<TimeScale.Tick> _ticks = new ArrayList<TimeScale.Tick>();
    /**
     * Both bounds stay 0 until the first refresh that has samples, and they keep their last values
     * while the processor has no data.
     */
    private long _graphStartTime; // Time of the left edge of the graph
    private long _graphEndTime;   // Time of the right edge of the graph
    private GraphPanel _graphPanel;

    /**
     * Notified synchronously, in registration order, each time the selection produces a new
     * filter.
     */
    private ArrayList<Listener> _listeners = new ArrayList<Listener>();

    // Timer used to update the cursors and graph once KPI data starts coming in
    private Timer _dataRefreshTimer;

    /**
     * Paints the frame, interval shading, selection, ticks and data lines, and holds the
     * time/pixel conversions. Horizontally it is laid out as insets.left, one axis pixel, the data
     * width, one axis pixel, insets.right; the conversions and the painting all rely on this
     * layout.
     */
    private class GraphPanel
        extends JPanel
    {
        GraphPanel()
        {
            // The top inset of 4 and side insets of 6 shift every conversion and hit test, which
            // read them back through getInsets rather than using constants.
            setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
        }

        /**
         * Keeping the minimum equal to the preferred size stops GridBagLayout from squeezing the
         * graph below the height needed for the tick labels.
         */
        @Override
        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize()
        {
            // The width comes from the layout; the height is replaced by _graphPanelHeight, which
            // resetFontsAndColors computes from the tick label font.
            Dimension preferredSize = super.getPreferredSize();
            preferredSize.height = _graphPanelHeight;
            return preferredSize;
        }

        @Override
        public void paintComponent(Graphics graphics)
        {
            // Painting works on a copy, so rendering hints, colors and the translate below do not
            // leak into the caller's Graphics; the copy is disposed on both exit paths.
            Graphics2D g2d = (Graphics2D) graphics.create();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                 RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

            // The clip bounds limit the background fill and let the tick loop stop at the first
            // tick past the area being repainted.
            Rectangle clipBounds = g2d.getClipBounds();

            Insets insets = getInsets();

            // Paint the background
            g2d.setColor(_backgroundColor);
            g2d.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

            // Compute the pixels per millisecond
            int graphWidth = getWidth() - insets.left - insets.right;
            // Adding 1 makes the end time inclusive. Example: a graph width of 600 gives 598 data
            // pixels; with start 0 and end 59999 that is 598 / 60000, about 0.00997 pixels per
            // millisecond.
            double pixelsPerMs = (double) (graphWidth - 2 * AXIS_LINE_WIDTH)
                / (_graphEndTime - _graphStartTime + 1);

            // Draw the border around the graph
            int borderWidth = graphWidth - AXIS_LINE_WIDTH;
            // With the top axis line at insets.top, the last data row is insets.top + 1 + 48 - 1 =
            // insets.top + 48.
            int graphBottom = insets.top + AXIS_LINE_WIDTH + DATA_HEIGHT - 1;

            g2d.setColor(_axisColor);
            // drawRect covers width + 1 by height + 1 pixels, so this frame spans graphWidth
            // pixels across and 50 rows down, which is GRAPH_HEIGHT.
            g2d.drawRect(insets.left, insets.top, borderWidth - AXIS_LINE_WIDTH + 1,
                         graphBottom - insets.top + AXIS_LINE_WIDTH);

            g2d.setColor(SystemColor.window);
            // Fills the inside of the frame with the window color, so the plot stands out from the
            // control-colored background painted above.
            g2d.fillRect(insets.left + AXIS_LINE_WIDTH,
                         insets.top + AXIS_LINE_WIDTH,
                         borderWidth - 2 * AXIS_LINE_WIDTH,
                         DATA_HEIGHT - AXIS_LINE_WIDTH);

            // With no processor, only the empty frame is painted: no ticks, intervals or data.
            if (_kpiProcessor == null) {
                g2d.dispose();
                return;
            }

            // Paint suboptimal performance intervals
            if (_operations != null) {
                // Intervals are requested with both arguments 0, and only those whose
                // shouldDisplay is true are shaded.
                SuboptimalPerformanceInterval[] intervals = _operations.getSuboptimalPerformanceIntervals(0, 0);
                if (intervals != null) {
                    for (SuboptimalPerformanceInterval interval : intervals) {
                        if (interval.shouldDisplay()) {
                            int left = convertTimeToPixels(interval.getStartTime());
                            int right = convertTimeToPixels(interval.getEndTime());
                            // Intervals narrower than 2 pixels at the current scale are not shaded
                            // at all.
                            if (right - left >= 2) {
                                g2d.setColor(REDUCED_PERFORMANCE_COLOR);
                                g2d.fillRect(left, insets.top + AXIS_LINE_WIDTH,
                                             right - left + AXIS_LINE_WIDTH, DATA_HEIGHT);
                            }
                        }
                    }
                }
            }

            // Show the selection if we're in RANGE mode
            if (_mode == Mode.RANGE) {
                // The cursor times are swapped if needed, so fillRect gets a positive width while
                // cursor 1 is dragged past cursor 2.
                int left = convertTimeToPixels(_cursor1Time);
                int right = convertTimeToPixels(_cursor2Time);
                if (left > right) {
                    int p = left;
                    left = right;
                    right = p;
                }
                Composite composite = g2d.getComposite();
                // Half transparency keeps any interval shading under the selection visible.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g2d.setColor(_selectionBackgroundColor);
                // The shading stays one pixel inside each marker line. Example: with left 100 and
                // right 200 it starts at x 102 with width 97, so it ends at x 198.
                g2d.fillRect(left + 1 + AXIS_LINE_WIDTH, insets.top + AXIS_LINE_WIDTH + AXIS_LINE_WIDTH,
                             right - left - 2 * AXIS_LINE_WIDTH - 1,
                             DATA_HEIGHT - AXIS_LINE_WIDTH);
                g2d.setComposite(composite);
            }

            g2d.setColor(_tickColor);
            g2d.setFont(_tickLabelFont);

            // Paint the tick marks and their labels
            for (int i = 0; i < _ticks.size(); i++) {
                TimeScale.Tick tick = _ticks.get(i);
                // Tick positions count from the plot's left edge, so the inset and the left axis
                // line are added to reach panel coordinates.
                int left = tick.position + insets.left + AXIS_LINE_WIDTH;
                // Stopping at the first tick beyond the clip relies on the ticks being ordered
                // from left to right.
                if (left > clipBounds.x + clipBounds.width) {
                    break;
                }
                int top = insets.top + GRAPH_HEIGHT;
                // Minor ticks are 4 pixels long; labeled ticks are 8 pixels, with the label
                // baseline at top + 8 + 2 + ascent.
                if (tick.label == null) {
                    g2d.drawLine(left, top, left, top + MINOR_TICK_HEIGHT);
                } else {
                    g2d.drawLine(left, top, left, top + TICK_HEIGHT);
                    g2d.drawString(tick.label, left, top + TICK_HEIGHT + TICK_LABEL_VERTICAL_SPACING
                                   + _tickLabelAscent);
                }
            }

            // These are the times at the panel's first and last content pixels; they pick the
            // first sample to draw and the point at which to stop.
            long startTime = convertPixelsToTime(insets.left);
            long endTime = convertPixelsToTime(insets.left + graphWidth - 1);

            // Paint the performance data
            int count = _kpiProcessor.getKPIDataCount();
            if (count >= 2) {
                // A negative result, for example when no sample precedes startTime, is clamped to
                // the first sample.
                int index = _kpiProcessor.getPrecedingKPIDataIndex(startTime);
                if (index < 0) {
                    index = 0;
                }
                List<KPIData> dataList = new ArrayList<KPIData>();
                KPIData data = _kpiProcessor.getKPIData(index);
                dataList.add(data);
                // Thins the samples by pixel spacing from the last kept point. Example: at 0.01
                // pixels per ms with samples every 100 ms, a sample 1 pixel away is skipped and
                // the next one, 2 pixels away, is kept, so every other sample is drawn. The first
                // kept sample beyond endTime ends the loop, so the line reaches the right edge.
                while (index < count - 1) {
                    KPIData nextData = _kpiProcessor.getKPIData(index + 1);
                    if ((nextData.time - data.time) * pixelsPerMs < 2) {
                        // The spacing between data points is less than 2 pixels, so skip this one
                        index++;
                        continue;
                    } else {
                        data = nextData;
                        dataList.add(data);
                        if (data.time > endTime) {
                            break;
                        }
                        index++;
                    }
                }

                // A polyline needs at least two points; with fewer after thinning, nothing is
                // drawn.
                if (dataList.size() >= 2) {
                    long maxDiskIO = _kpiProcessor.getMaxDiskIO();
                    // Each IO axis is scaled to a rounded maximum taken over all samples, not only
                    // the visible ones, so the scale does not jump while scrolling or zooming.
                    maxDiskIO = getRangeMax(maxDiskIO);
                    long maxNetworkIO = _kpiProcessor.getMaxNetworkIO();
                    maxNetworkIO = getRangeMax(maxNetworkIO);
                    long maxActiveReq = _kpiProcessor.getMaxActiveReq();
                    // The active request scale never drops below 10, so a few requests do not fill
                    // the whole height.
                    maxActiveReq = Math.max(10, getRangeMax(maxActiveReq));
                    int[] xPoints = new int[dataList.size()];
                    int[] yPoints = new int[dataList.size()];

                    // After this translate, x and y are relative to the top-left pixel inside the
                    // frame.
                    g2d.translate(insets.left + AXIS_LINE_WIDTH, insets.top + AXIS_LINE_WIDTH);

                    // Paint the network IO
                    g2d.setColor(NETWORKIO_DATA_COLOR);
                    for (int i = 0; i < dataList.size(); i++) {
                        data = dataList.get(i);
                        xPoints[i] = (int) ((data.time - _graphStartTime) * pixelsPerMs);
                        // A value of 0 maps to row 47 (the bottom) and the maximum maps to row 0.
                        // Example: networkIO 250 with a maximum of 500 gives 47 - 11750 / 500 = 47
                        // - 23 = 24.
                        yPoints[i] = DATA_HEIGHT - 1 - (int) (data.networkIO * (DATA_HEIGHT - 1) / maxNetworkIO);
                    }
                    g2d.drawPolyline(xPoints, yPoints, dataList.size());

                    // Paint the disk IO
                    g2d.setColor(DISKIO_DATA_COLOR);
                    for (int i = 0; i < dataList.size(); i++) {
                        data = dataList.get(i);
                        xPoints[i] = (int) ((data.time - _graphStartTime) * pixelsPerMs);
                        yPoints[i] = DATA_HEIGHT - 1 - (int) (data.diskIO * (DATA_HEIGHT - 1) / maxDiskIO);
                    }
                    g2d.drawPolyline(xPoints, yPoints, dataList.size());

                    // Paint the CPU line
                    g2d.setColor(CPU_DATA_COLOR);
                    for (int i = 0; i < dataList.size(); i++) {
                        data = dataList.get(i);
                        xPoints[i] = (int) ((data.time - _graphStartTime) * pixelsPerMs);
                        // CPU is a percentage scaled directly against 100: 50 percent gives 47 -
                        // 2350 / 100 = 24.
                        yPoints[i] = DATA_HEIGHT - 1 - data.cpu * (DATA_HEIGHT - 1) / 100;
                    }
                    g2d.drawPolyline(xPoints, yPoints, dataList.size());

                    // Paint the active request count
                    g2d.setColor(REQUEST_COUNT_DATA_COLOR);
                    for (int i = 0; i < dataList.size(); i++) {
                        data = dataList.get(i);
                        if (data.activeReq != 0) {
                            // Active requests are drawn as 2-pixel-wide bars rising from the
                            // bottom rather than as a line. Example: 3 requests against a maximum
                            // of 10 give a bar 3 * 48 / 10 = 14 pixels tall; zero counts draw
                            // nothing.
                            int h = (int) (data.activeReq * (DATA_HEIGHT) / maxActiveReq);
                            g2d.fillRect((int) ((data.time - _graphStartTime) * pixelsPerMs),
                                         DATA_HEIGHT - h, 2, h);
                        }
                    }

                    // Undoes the translate, so the Graphics offset is back where it was before the
                    // data was drawn.
                    g2d.translate(-insets.left - AXIS_LINE_WIDTH, -insets.top - AXIS_LINE_WIDTH);
                }
            } else if (_isConnected) {
                // The collection just started
                String message = _bundle.getString("TIMELINE_COLLECTING_DATA_LABEL");
                // The message is centered across graphWidth and skipped when it does not fit.
                FontMetrics fm = getFontMetrics(getFont());
                int stringWidth = fm.stringWidth(message);
                int height = getHeight();
                if (graphWidth > stringWidth) {
                    g2d.drawString(message, (graphWidth - stringWidth) / 2,
                                   (height - fm.getAscent()) / 2);
                }
            }

            g2d.dispose();
        }

        /**
         * Inverse of convertPixelsToTime, returning x in graph panel coordinates. Example: with a
         * left inset of 6, a width of 612 (598 data pixels) and times 0 to 59999, time 30000 gives
         * 30000 * 598 / 60000 = 299, plus 6 + 1 = 306.
         */
        int convertTimeToPixels(long time)
        {
            Insets insets = getInsets();

            double pixelsPerMillisecond = (double) (getWidth() - insets.left - insets.right - 2 * AXIS_LINE_WIDTH) /
                (_graphEndTime - _graphStartTime + 1);

            // Truncating to int means times less than one pixel apart map to the same x.
            return (int) ((time - _graphStartTime) * pixelsPerMillisecond) + insets.left + AXIS_LINE_WIDTH;
        }

        /**
         * Example with the same sizes: x 306 gives (306 - 7) / 0.0099667, which is about 30000.
         * Points outside the plot give times outside the graph bounds; mouseDragged clamps them,
         * the other callers do not.
         */
        long convertPixelsToTime(int x)
        {
            Insets insets = getInsets();

            double pixelsPerMillisecond = (double) (getWidth() - insets.left - insets.right - 2 * AXIS_LINE_WIDTH) /
                (_graphEndTime - _graphStartTime + 1);

            // The result depends on the current width, so times taken before a resize map to
            // different pixels afterwards; refresh repositions the markers for this reason.
            return (long) ((x - insets.left - AXIS_LINE_WIDTH) / pixelsPerMillisecond) + _graphStartTime;
        }

        /**
         * Returns 1 or 2 when the point is within 5 pixels of that marker, otherwise 0. In ALL and
         * RUNNING the markers are matched at the fixed frame edges; in the other modes they are
         * matched at the cursor times.
         */
        int getDataCursorAtPoint(Point p)
        {
            Insets insets = getInsets();
            int graphWidth = getWidth() - insets.left - insets.right;
            // The hit band runs from 3 pixels above the top inset to the bottom of the plot, so
            // the tick label area never grabs a marker.
            if (p.y < insets.top - 3 || p.y > insets.top + GRAPH_HEIGHT) {
                return 0;
            }
            switch (_mode) {
                case ALL:
                    // In ALL, cursor 1 is matched at the left frame edge and cursor 2 at the right
                    // edge, each with 5 pixels of tolerance on both sides.
                    if (insets.left - 5 <= p.x && p.x <= insets.left + 5) {
                        return 1;
                    }
                    if (insets.left + graphWidth - 5 <= p.x && p.x <= insets.left + graphWidth + 5) {
                        return 2;
                    }
                    break;
                case RUNNING:
                    if (insets.left + graphWidth - 5 <= p.x && p.x <= insets.left + graphWidth + 5) {
                        return 1;
                    }
                    break;
                case POINT_IN_TIME:
                    if (Math.abs(convertTimeToPixels(_cursor1Time) - p.x) <= 5) {
                        return 1;
                    }
                    break;
                case RANGE:
                    if (Math.abs(convertTimeToPixels(_cursor1Time) - p.x) <= 5) {
                        return 1;
                    }
                    if (Math.abs(convertTimeToPixels(_cursor2Time) - p.x) <= 5) {
                        return 2;
                    }
                    break;
            }
            return 0;
        }
    }

    // Used to paint the tooltip that shows the time or data at which the mouse is currently positioned
    private class GraphPanelToolTip
        extends javax.swing.JPanel
    {
        // Whether the panel is currently visible
        private boolean _isShowing = false;
        private GraphPanel _graphPanel;
        private JLabel _label;

        /**
         * Reads _tickLabelFont, so the outer constructor creates it only after resetFontsAndColors
         * has run. Colors and border come from the look-and-feel ToolTip defaults when they are
         * defined.
         */
        GraphPanelToolTip(GraphPanel graphPanel)
        {
            _graphPanel = graphPanel;
            setLayout(new GridBagLayout());
            // Placeholder text; showToolTip replaces it on every call.
            _label = new JLabel("X");
            _label.setFont(_tickLabelFont);
            add(_label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                                               GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
            Color color = UIManager.getColor("ToolTip.background");
            if (color != null) {
                setBackground(color);
            }
            if ((color = UIManager.getColor("ToolTip.foreground")) != null) {
                _label.setForeground(color);
            }
            Border border;
            if ((border = UIManager.getBorder("ToolTip.border")) != null) {
                setBorder(border);
            }
        }

        // Show the tooltip and set its text at the given position.
        // The given Point must be in screen coordinates.
        void showToolTip(Point pt, String toolTipText, boolean multiline)
        {
            // When the frame is not active the tip is hidden instead of shown, so it never floats
            // over another window.
            JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, _graphPanel);
            if (!frame.isActive()) {
                if (isVisible()) {
                    setVisible(false);
                }
                return;
            }
            // The panel is added to the frame's popup layer lazily, the first time it is shown,
            // and stays there afterwards.
            if (getParent() == null) {
                frame.getRootPane().getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
            }
            _label.setText(toolTipText);
            // The layered pane does not lay out its children, so the size is set from the
            // preferred size after every text change.
            setSize(getPreferredSize());
            pt = new Point(pt);
            SwingUtilities.convertPointFromScreen(pt, _graphPanel);
            // The time tip (multiline true) is pinned to the top of the graph panel; the data tip
            // (false) is placed under the plot, over the tick area.
            if (multiline) {
                pt.y = 0;
            } else {
                // Place it under the graph
                pt.y = GRAPH_HEIGHT + _graphPanel.getInsets().top;
            }
            // Placed 7 pixels right of the pointer; if that would cross the graph's right edge it
            // is moved to 7 pixels left of the pointer, since pt.x - (width + 14) = pointer - 7 -
            // width.
            pt.x += 7;
            Dimension d = _graphPanel.getSize();
            if (pt.x + getWidth() > d.width) {
                pt.x -= getWidth() + 14;
            }
            // The point is in graph panel coordinates and must be converted into the layered pane
            // that holds the tip.
            setLocation(SwingUtilities.convertPoint(_graphPanel, pt, getParent()));
            setVisible(true);
            // Index 0 is the frontmost slot. CursorPanel.setType keeps the cursors in their own
            // layer, above the window's content.
            getParent().setComponentZOrder(this, 1);
        }

        /**
         * Hides the tip and drops its label.
         */
        void destroy()
        {
            setVisible(false);
            _label = null;
        }
    }

    /**
     * Chooses how a CursorPanel is filled, what color and dash its line uses, and where it is
     * stacked within its layer.
     */
    enum CursorType
    {
        DEFINITE,      // Cursor that's been explicitly chosen by user
        INDEFINITE,    // Cursor that signifies the start or end of all data
        TRANSIENT,     // Cursor that appears under the mouse cursor
    }

    /**
     * Transparent 11 by 53 pixel marker added to the frame's palette layer: a pentagon head at the
     * top and a vertical line at x = 5 below it.
     */
    private class CursorPanel
        extends JPanel
    {
        private CursorType _type;

        CursorPanel(CursorType type)
        {
            _type = type;
            setOpaque(false);
            // The fixed size is never changed later; showCursor only moves the panel.
            setSize(11, 53);
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        }

        /**
         * Only a real change of type restacks and repaints, and only once the panel has been added
         * to a parent.
         */
        void setType(CursorType type)
        {
            if (type != _type) {
                _type = type;
                Container parent = getParent();
                if (parent != null) {
                    // Transient cursors move to the front of the cursors' layer, others to its back,
                    // which stays above the window's content.
                    if (_type == CursorType.TRANSIENT) {
                        ((JLayeredPane) parent).moveToFront(this);
                    } else {
                        ((JLayeredPane) parent).moveToBack(this);
                    }
                    repaint();
                }
            }
        }

        // Show the cursor at the given screen position
        void showCursor(int screenX)
        {
            // The marker is added to the frame's palette layer on first use, which lies below the
            // popup layer that holds the tooltip.
            if (getParent() == null) {
                JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, TimelinePanel.this);
                frame.getRootPane().getLayeredPane().add(this, JLayeredPane.PALETTE_LAYER);
            }
            Point pt = new Point(screenX, 0);
            SwingUtilities.convertPointFromScreen(pt, _graphPanel);
            // The y position is fixed at 1 in graph coordinates, so the marker always spans the
            // plot vertically whatever the pointer's y.
            pt.y = INTERNAL_BORDER_WIDTH - 2;
            // Shifting left by 5 centers the line at x = 5 on the requested point; the position is
            // then clamped to 0 and the graph width. Example: a graph x of 3 gives -2, which is
            // clamped to 0.
            pt.x -= 5;
            if (pt.x < 0) {
                pt.x = 0;
            }
            if (pt.x > _graphPanel.getWidth()) {
                pt.x = _graphPanel.getWidth();
            }
            setLocation(SwingUtilities.convertPoint(_graphPanel, pt, getParent()));
            setVisible(true);
        }

        @Override
        public void paintComponent(Graphics graphics)
        {
            Graphics2D g2d = (Graphics2D) graphics.create();
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                 RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
            g2d.setColor(SystemColor.controlDkShadow);
            // A pentagon 11 pixels wide, with its point at (5, 8), directly above the line.
            int[] xPoints = {0, 10, 10, 5, 0};
            int[] yPoints = {0, 0, 3, 8, 3};

            // While the pointer is over the marker, DEFINITE and INDEFINITE heads are tinted
            // halfway toward the selection highlight, as a rollover effect; TRANSIENT heads never
            // change.
            boolean hasMousePosition = getMousePosition() != null;
            Color backgroundColor;
            switch (_type) {
                case DEFINITE:
                case INDEFINITE:
                    if (_type == CursorType.DEFINITE) {
                        backgroundColor = SystemColor.control;
                    } else {
                        backgroundColor = SystemColor.scrollbar;
                    }
                    if (hasMousePosition) {
                        backgroundColor = UIUtils.tint(backgroundColor, SystemColor.textHighlight, 0.5f);
                    }
                    break;
                default:
                    backgroundColor = SystemColor.control;
            }
            g2d.setColor(backgroundColor);
            g2d.fillPolygon(xPoints, yPoints, xPoints.length);
            g2d.setColor(SystemColor.controlDkShadow);
            g2d.drawPolygon(xPoints, yPoints, xPoints.length);

            Color color;
            if (_type == CursorType.INDEFINITE) {
                color = _axisColor;
            } else {
                color = SystemColor.controlDkShadow;
            }
            g2d.setColor(color);
            int dashHeight;
            // Transient lines are dashed 2 on, 2 off. For the others the dash is 50 pixels with a
            // step of 100, so starting at row 9 the single segment runs past the 53-pixel panel
            // height and shows as a solid line.
            if (_type == CursorType.TRANSIENT) {
                dashHeight = 2;
            } else {
                dashHeight = GRAPH_HEIGHT;
            }
            int height = getHeight();
            for (int i = TICK_HEIGHT + 1; i < height; i += 2 * dashHeight) {
                g2d.drawLine(5, i, 5, i + dashHeight - 1);
            }
            g2d.dispose();
        }
    }

    // Constructor
    TimelinePanel(ServerLogWindow serverLogWindow, String label)
    {
        // Grid layout: the title in column 0 spans rows 0 and 1, the reset and show-running links
        // sit in row 1, and the graph fills row 2 across every column.
        super(new GridBagLayout());
        _serverLogWindow = serverLogWindow;
        setBorder(BorderFactory.createEmptyBorder(INTERNAL_BORDER_WIDTH, INTERNAL_BORDER_WIDTH,
                                                  INTERNAL_BORDER_WIDTH, INTERNAL_BORDER_WIDTH));

        _label = new SybLabel(label);

        _showRunningButton = new HypertextButton(_bundle.get("TIMELINE_SHOW_RUNNING_HYPERLINK"));
        _showRunningButton.setFocusable(false);
        // The show-running link stays disabled until setConnected(true).
        _showRunningButton.setEnabled(false);
        _showRunningButton.addActionListener(this);

        _resetSelectionButton = new HypertextButton(_bundle.get("TIMELINE_RESET_SELECTION_BUTTON"));
        _resetSelectionButton.setFocusable(false);
        _resetSelectionButton.addActionListener(this);

        _graphPanel = new GraphPanel();
        // Resizing the graph panel triggers refresh, because the ticks and every time/pixel
        // conversion depend on its width.
        _graphPanel.addComponentListener(this);
        _graphPanel.addMouseListener(this);
        _graphPanel.addMouseMotionListener(this);

        // All three markers send their events to the same handlers as the graph, so pressing or
        // dragging on a marker acts like doing it on the graph beneath.
        _dashedCursor = new CursorPanel(CursorType.TRANSIENT);
        _dashedCursor.addMouseListener(this);
        _dashedCursor.addMouseMotionListener(this);

        _cursor1CursorPanel = new CursorPanel(CursorType.DEFINITE);
        _cursor1CursorPanel.addMouseListener(this);
        _cursor1CursorPanel.addMouseMotionListener(this);

        _cursor2CursorPanel = new CursorPanel(CursorType.DEFINITE);
        _cursor2CursorPanel.addMouseListener(this);
        _cursor2CursorPanel.addMouseMotionListener(this);

        // The column counter gives the reset link column 1, the show-running link column 2 and the
        // stretching glue column 3.
        int x = 0;
        add(_label, new GridBagConstraints(x++, 0, 1, 2, 0, 0, GridBagConstraints.LAST_LINE_START,
                                           GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 10),
                                           0, 0));
        // Vertical glue with weighty 1 in row 0 takes any extra height, which keeps the links down
        // in row 1 next to the bottom of the title.
        add(Box.createGlue(), new GridBagConstraints(x, 0, 2, 1, 0, 1,
                                                     GridBagConstraints.LINE_START, GridBagConstraints.BOTH,
                                                     new Insets(0, 0, 0, 0), 0, 0));
        // A negative bottom inset equal to the link's own bottom border pulls both links down
        // within their grid cells by that border.
        int bottomBorder = _resetSelectionButton.getBorder().getBorderInsets(_resetSelectionButton).bottom;
        add(_resetSelectionButton, new GridBagConstraints(x++, 1, 1, 1, 0, 0, GridBagConstraints.LAST_LINE_START,
                                                          GridBagConstraints.NONE, new Insets(0, 0, -bottomBorder, 5),
                                                          0, 0));
        add(_showRunningButton, new GridBagConstraints(x++, 1, 1, 1, 0, 0, GridBagConstraints.LAST_LINE_START,
                                                       GridBagConstraints.NONE, new Insets(0, 0, -bottomBorder, 5),
                                                       0, 0));
        // This is the only column with horizontal weight, so it takes the spare width and keeps
        // the title and links packed at the left.
        add(Box.createHorizontalGlue(), new GridBagConstraints(x++, 0, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                                                               GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                                                               0, 0));
        // The graph spans every column with horizontal fill, so its width follows the panel's
        // width.
        add(_graphPanel, new GridBagConstraints(0, 2, GridBagConstraints.REMAINDER, 1, 1, 0,
                                                GridBagConstraints.LINE_START,
                                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Must run before the tooltip is created, because the tooltip's label uses _tickLabelFont;
        // it also sets the colors that painting reads.
        resetFontsAndColors();
        _tooltip = new GraphPanelToolTip(_graphPanel);
        // The hover marker lives in the frame's layered pane, so it is hidden whenever the window
        // loses activation.
        _serverLogWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent we)
            {
                _dashedCursor.setVisible(false);
            }
        });
    }

    /**
     * Returns to ALL, moves the markers onto the frame edges and notifies listeners; the reset
     * link triggers this as well.
     */
    void resetSelection()
    {
        setMode(Mode.ALL);
        updateCursorPanelPositions();
        fireFilterChanged();
    }

    /**
     * Shows only queries still running: cursor 1 is placed at the graph end, cursor 2 is hidden,
     * and listeners are notified.
     */
    void showRunning()
    {
        setMode(Mode.RUNNING);
        updateCursorPanelPositions();
        fireFilterChanged();
    }

    /**
     * Records the mode and places the markers for it, but never notifies listeners; each caller
     * calls fireFilterChanged itself. POINT_IN_TIME and RANGE use cursor times that the caller
     * must already have set.
     */
    private void setMode(Mode mode)
    {
        _mode = mode;
        switch (mode) {
            case ALL:
                _cursor1Time = _graphStartTime;
                _cursor2Time = _graphEndTime;
                // In ALL, each marker is shifted one pixel outward. Example: with a left inset of
                // 6 and a width of 600, the start time maps to x 7, and x 6 is the left axis line;
                // the end time maps to 604, and 605 is the right axis line.
                int p = _graphPanel.convertTimeToPixels(_cursor1Time);
                p--;
                Point pt = new Point(p, 0);
                SwingUtilities.convertPointToScreen(pt, _graphPanel);
                _cursor1CursorPanel.setType(CursorType.INDEFINITE);
                _cursor1CursorPanel.showCursor(pt.x);
                // Each call to showCursor also makes the marker visible, so markers hidden by
                // kpiDataCleared reappear here.
                p = _graphPanel.convertTimeToPixels(_cursor2Time);
                p++;
                pt = new Point(p, 0);
                SwingUtilities.convertPointToScreen(pt, _graphPanel);
                _cursor2CursorPanel.setType(CursorType.INDEFINITE);
                _cursor2CursorPanel.showCursor(pt.x);
                _graphPanel.repaint();
                break;
            // RUNNING pins cursor 1 to the graph end and hides cursor 2.
            case RUNNING:
                _cursor1Time = _graphEndTime;
                p = _graphPanel.convertTimeToPixels(_cursor1Time);
                pt = new Point(p, 0);
                SwingUtilities.convertPointToScreen(pt, _graphPanel);
                _cursor1CursorPanel.setType(CursorType.INDEFINITE);
                _cursor1CursorPanel.showCursor(pt.x);
                _cursor2CursorPanel.setVisible(false);
                break;
            // Reuses the current _cursor1Time, which the caller sets before switching.
            case POINT_IN_TIME:
                p = _graphPanel.convertTimeToPixels(_cursor1Time);
                pt = new Point(p, 0);
                SwingUtilities.convertPointToScreen(pt, _graphPanel);
                _cursor1CursorPanel.setType(CursorType.DEFINITE);
                _cursor1CursorPanel.showCursor(pt.x);
                _cursor2CursorPanel.setVisible(false);
                break;
            // Both markers are drawn as DEFINITE at the cursor times, in whatever order they
            // currently have.
            case RANGE:
                p = _graphPanel.convertTimeToPixels(_cursor1Time);
                pt = new Point(p, 0);
                SwingUtilities.convertPointToScreen(pt, _graphPanel);
                _cursor1CursorPanel.setType(CursorType.DEFINITE);
                _cursor1CursorPanel.showCursor(pt.x);
                p = _graphPanel.convertTimeToPixels(_cursor2Time);
                pt = new Point(p, 0);
                SwingUtilities.convertPointToScreen(pt, _graphPanel);
                _cursor2CursorPanel.setType(CursorType.DEFINITE);
                _cursor2CursorPanel.showCursor(pt.x);
                break;
        }
    }

    /**
     * The JPanel constructor calls updateUI before the fields are assigned; the null check on
     * _label skips the font and color reset during that early call.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();
        if (_label != null) {
            resetFontsAndColors();
        }
    }

    /**
     * Derives every font from the look-and-feel label font and recomputes the graph panel height,
     * so a look-and-feel change reaches both painting and layout.
     */
    private void resetFontsAndColors()
    {
        Font baseFont = UIManager.getFont("Label.font");

        // Label font
        Font labelFont = baseFont.deriveFont(baseFont.getSize2D() + 2);
        // The title is 2 points larger than the base font, while the links and tick labels are 2
        // points smaller.
        _label.setFont(labelFont);

        // Button font
        Font smallLabelFont = baseFont.deriveFont(baseFont.getSize2D() - 2);

        _tickLabelFont = baseFont.deriveFont(baseFont.getSize2D() - 2);
        // These metrics feed the graph height computed below and the tick label baseline used in
        // paintComponent.
        _tickLabelHeight = getFontMetrics(_tickLabelFont).getHeight();
        _tickLabelAscent = getFontMetrics(_tickLabelFont).getAscent();

        // Colors
        _backgroundColor = SystemColor.control;
        _cursorColor = SystemColor.controlShadow;
        _selectionBorderColor = SystemColor.textHighlight.darker();
        _selectionBackgroundColor = UIUtils.tint(_selectionBorderColor, SystemColor.window, 0.7f);
        _labelColor = UIManager.getColor("Label.foreground");
        _hyperlinkColor = HypertextButton.getDefaultColor();
        _axisColor = SystemColor.controlDkShadow;
        _tickColor = _axisColor;

        _showRunningButton.setFont(smallLabelFont);
        _resetSelectionButton.setFont(smallLabelFont);

        int h = _graphPanel.getHeight();
        Insets insets = _graphPanel.getInsets();
        // Height = top inset + plot + tick + spacing + label height + bottom inset. Example: 4 +
        // 50 + 8 + 2 + 13 + 0 = 77 for a 13-pixel label.
        int newH = insets.top + GRAPH_HEIGHT + TICK_HEIGHT + TICK_LABEL_VERTICAL_SPACING
            + _tickLabelHeight + insets.bottom;
        // The bounds are set immediately, so the new height is in effect before the next layout
        // pass, which reads it through getPreferredSize.
        if (newH != h) {
            _graphPanelHeight = newH;
            Rectangle r = _graphPanel.getBounds();
            r.height = newH;
            _graphPanel.setBounds(r);
        }
    }

    /**
     * Any previous processor is destroyed before a new one is created for these operations. The
     * mode is then reset to ALL, listeners are notified and the graph is refreshed.
     */
    void setOperations(Operations operations)
    {
        _operations = operations;
        if (_kpiProcessor != null) {
            _kpiProcessor.destroy();
        }
        _kpiProcessor = new KPIProcessor(operations);
        _kpiProcessor.addListener(this);
        setMode(Mode.ALL);
        fireFilterChanged();
        refresh();
    }

    // Called when the ServerLogWindow has connected or disconnected from the server
    void setConnected(boolean connected)
    {
        // Only the data flag and the show-running link follow the connection state; nothing is
        // repainted here.
        _isConnected = connected;
        _showRunningButton.setEnabled(connected);
    }

    /**
     * Shuts down the processor and drops listeners and operations.
     */
    void destroy()
    {
        if (_kpiProcessor != null) {
            _kpiProcessor.destroy();
            _kpiProcessor = null;
        }
        _listeners.clear();
        _listeners = null;
        _operations = null;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Only the two links are registered as action sources.
        Object source = event.getSource();
        if (source == _showRunningButton) {
            showRunning();
        } else if (source == _resetSelectionButton) {
            resetSelection();
        }
    }

    @Override
    public void componentHidden(ComponentEvent e) {}

    @Override
    public void componentMoved(ComponentEvent e) {}

    @Override
    public void componentShown(ComponentEvent e) {}

    // Called when the graph panel is resized
    @Override
    public void componentResized(ComponentEvent e)
    {
        // The graph width has changed, so the ticks, graph bounds and marker positions all need
        // recomputing.
        refresh();
    }

    /**
     * The index and sample are not used; each arrival only schedules a refresh.
     */
    @Override
    public void kpiDataAdded(int index, KPIData data)
    {
        // The timer is created lazily, on the first arrival, and reused for every later one.
        if (_dataRefreshTimer == null) {
            // Wait and accumulate the data for .2 second before updating the graph
            _dataRefreshTimer = new Timer(200, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Empty ticks mean no refresh has yet run with data, so these are the first
                    // samples since the markers were hidden by kpiDataCleared; markers are shown
                    // again only in ALL.
                    if (_ticks.isEmpty() && _mode == Mode.ALL) {
                        // We've started receiving KPI data points,
                        // so show the cursors again
                        _cursor1CursorPanel.setVisible(true);
                        _cursor2CursorPanel.setVisible(true);
                    }
                    refresh();
                }

            });
            // One-shot: samples that arrive while the timer is pending are picked up by the same
            // refresh.
            _dataRefreshTimer.setRepeats(false);
        }
        _dataRefreshTimer.start();
    }

    /**
     * Resets to ALL, hides both markers until data arrives again, notifies listeners and
     * refreshes, which leaves the ticks empty.
     */
    @Override
    public void kpiDataCleared()
    {
        // Make a fresh start
        setMode(Mode.ALL);
        _cursor1CursorPanel.setVisible(false);
        _cursor2CursorPanel.setVisible(false);
        fireFilterChanged();
        refresh();
    }

    // Update the graph (called when the window is resized, or when new performance data comes in)
    private void refresh()
    {
        // Clearing the ticks first means every early return below leaves an empty tick list, which
        // the refresh timer relies on.
        _ticks.clear();

        // The logging span comes from the window; 0 for either end means it is not known yet, and
        // nothing is laid out.
        long startTime = _serverLogWindow.getLoggingStartTime();
        long endTime = _serverLogWindow.getLoggingEndTime();
        if (startTime == 0 || endTime == 0) {
            return;
        }

        if (_kpiProcessor == null) {
            return;
        }
        int kpiDataCount = _kpiProcessor.getKPIDataCount();
        // With no samples, the graph bounds keep their previous values and no ticks are laid out.
        if (kpiDataCount == 0) {
            // We don't have any performance data collected for the selected time interval,
            // so the graph will be empty
        } else {
            KPIData firstData = _kpiProcessor.getKPIData(0);
            KPIData lastData = _kpiProcessor.getKPIData(kpiDataCount - 1);
            Insets insets = _graphPanel.getInsets();
            // The same data width as in paintComponent: the panel width minus the insets and both
            // axis lines.
            int width = _graphPanel.getWidth() - insets.left - insets.right - 2 * AXIS_LINE_WIDTH;
            long[] minMax = new long[2];
            // Fills _ticks and writes the graph's start and end times into minMax[0] and
            // minMax[1].
            TimeScale.layoutTicks(this, width, startTime, endTime, minMax, _ticks);
            _graphStartTime = minMax[0];
            _graphEndTime = minMax[1];
        }

        // The graph edges may have moved, so cursors pinned to them in ALL and RUNNING follow the
        // new bounds.
        if (_mode == Mode.ALL) {
            _cursor1Time = _graphStartTime;
            _cursor2Time = _graphEndTime;
        } else if (_mode == Mode.RUNNING) {
            _cursor1Time = _graphEndTime;
        }

        // The pixel mapping has changed, so the markers move and the hover marker and tooltip are
        // hidden, because their positions are stale.
        updateCursorPanelPositions();
        _dashedCursor.setVisible(false);
        _tooltip.setVisible(false);
        repaint();
    }

    /**
     * Moves only the markers that are currently visible. The one-pixel offsets put the ALL markers
     * and the RUNNING cursor 1 on the axis lines, as in the setMode example.
     */
    private void updateCursorPanelPositions()
    {
        Point pt;
        if (_cursor1CursorPanel.isVisible()) {
            pt = new Point(_graphPanel.convertTimeToPixels(_cursor1Time), 0);
            SwingUtilities.convertPointToScreen(pt, _graphPanel);
            // In RUNNING, cursor 1 sits at the graph end, and adding 1 moves it from x 604 to the
            // right axis line at 605 in the setMode example.
            if (_mode == Mode.ALL) {
                pt.x -= 1;
            } else if (_mode == Mode.RUNNING) {
                pt.x += 1;
            }
            _cursor1CursorPanel.showCursor(pt.x);
        }
        if (_cursor2CursorPanel.isVisible()) {
            pt = new Point(_graphPanel.convertTimeToPixels(_cursor2Time), 0);
            SwingUtilities.convertPointToScreen(pt, _graphPanel);
            if (_mode == Mode.ALL) {
                pt.x += 1;
            }
            _cursor2CursorPanel.showCursor(pt.x);
        }
    }

    /**
     * Rounds a maximum up to 2, 5 or 10 times a power of ten, for use as an axis top. Examples: 37
     * gives range 3 and multiplier 10, so 50; 1500 gives range 1 and multiplier 1000, so 2000; 9
     * gives 10.
     */
    private long getRangeMax(long maxValue)
    {
        // Zero maps to 1, so the divisions in paintComponent never divide by zero.
        if (maxValue == 0) {
            return 1;
        }
        long multiplier = 1;
        long range = maxValue;
        while (range > 9) {
            range /= 10;
            multiplier *= 10;
        }
        if (range < 2) {
            return 2 * multiplier;
        }
        if (range < 5) {
            return 5 * multiplier;
        }
        return 10 * multiplier;
    }

    /**
     * Runs after mousePressed and mouseReleased for the same click.
     */
    @Override
    public void mouseClicked(MouseEvent event)
    {
        if ((event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK) {
            // Shift-clicks are handled in mousePressed
            return;
        }
        int clickCount = event.getClickCount();
        // The first click of a double click arrives with a count of 1, so POINT_IN_TIME is set and
        // announced before the second click resets to ALL.
        if (clickCount == 1) {
            // The source may be the graph or one of the markers, so the point is converted into
            // graph coordinates before it becomes a time.
            _cursor1Time = _graphPanel.convertPixelsToTime(SwingUtilities.convertPoint((Component) event.getSource(), event.getPoint(), _graphPanel).x);
            setMode(Mode.POINT_IN_TIME);
            fireFilterChanged();
        } else if (clickCount == 2) {
            setMode(Mode.ALL);
            updateCursorPanelPositions();
            fireFilterChanged();
        }
        // Either kind of click hides the hover marker and the tooltip.
        _dashedCursor.setVisible(false);
        _tooltip.setVisible(false);
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
        // Only markers react to entering; repainting lets paintComponent detect the pointer and
        // tint the head.
        Component component = (Component) event.getSource();
        if (component instanceof CursorPanel) {
            // This will repaint the cursor to add a rollover effect
            component.repaint();
        }
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
        // Remove the rollover effect from cursor panels
        Component sourceComponent = (Component) event.getSource();
        if (sourceComponent instanceof CursorPanel) {
            sourceComponent.repaint();
        }

        // Hide tooltips unless the mouse cursor is over one of the graph components
        Window window = SwingUtilities.getWindowAncestor(TimelinePanel.this);
        // Exit events also fire when the pointer moves between the graph and a marker, so the
        // window is asked what now lies under the pointer.
        Point p = event.getPoint();
        p = SwingUtilities.convertPoint((Component) event.getSource(), p, window);
        Component component = window.findComponentAt(p);
        // Hover items stay visible when the pointer has only moved onto another marker or the
        // graph.
        if (component == null || (
                !(component instanceof CursorPanel) && !(component instanceof GraphPanel))) {
            _dashedCursor.setVisible(false);
            _tooltip.setVisible(false);
        }
    }

    /**
     * Press handling depends on the Shift key, the mode and which marker, if any, lies under the
     * pointer; mouseDragged and mouseReleased continue from the state set here.
     */
    @Override
    public void mousePressed(MouseEvent event)
    {
        Point p = SwingUtilities.convertPoint((Component) event.getSource(),
                                              event.getPoint(), _graphPanel);
        // Shift only extends an existing point in time: the point becomes one end of a RANGE, the
        // pressed time becomes the other, and the two are put in order.
        if ((event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK
            && _mode == Mode.POINT_IN_TIME) {
            // Create a selection if the Shift key is down
            _cursor2Time = _graphPanel.convertPixelsToTime(p.x);
            setMode(Mode.RANGE);
            if (_cursor1Time > _cursor2Time) {
                long temp = _cursor1Time;
                _cursor1Time = _cursor2Time;
                _cursor2Time = temp;
            }
            updateCursorPanelPositions();
            _graphPanel.repaint();
            fireFilterChanged();
        } else {
            // 1 or 2 when a marker is hit, 0 over empty plot.
            int cursor = _graphPanel.getDataCursorAtPoint(p);
            // Pressing empty plot starts a new range with both ends at the pressed time and drags
            // cursor 1; a release within 2 ms turns it back into a point.
            if (cursor == 0) {
                // Create a selection
                _cursor1Time = _graphPanel.convertPixelsToTime(p.x);
                _cursor2Time = _cursor1Time;
                setMode(Mode.RANGE);
                _draggingCursor = 1;
            } else {
                _draggingCursor = cursor;
                // In ALL, grabbing an edge marker starts a range anchored at the opposite edge:
                // grabbing cursor 2 puts cursor 1 at the graph start, and grabbing cursor 1 puts
                // cursor 2 at the graph end.
                if (_mode == Mode.ALL) {
                    // - Start a selection in the direction of the cursor that the user clicked on
                    // - Showing the dragged cursor in that direction
                    if (cursor == 2) {
                        _cursor1Time = _graphStartTime;
                    } else {
                        _cursor2Time = _graphEndTime;
                    }
                    setMode(Mode.RANGE);
                    _graphPanel.repaint();
                } else if (_mode == Mode.RUNNING) {
                    // In RUNNING, grabbing the marker turns it into a point in time at the pressed
                    // x, and the drag then moves cursor 1.
                    _cursor1Time = _graphPanel.convertPixelsToTime(p.x);
                    setMode(Mode.POINT_IN_TIME);
                    updateCursorPanelPositions();
                }
            }
        }
    }

    /**
     * Finishes a press or drag: it settles the mode, orders the cursor times and notifies
     * listeners when the selection may have changed.
     */
    @Override
    public void mouseReleased(MouseEvent event)
    {
        Point p = SwingUtilities.convertPoint((Component) event.getSource(),
                                              event.getPoint(), _graphPanel);
        if (_mode == Mode.RANGE) {
            // The test compares times, not pixels. At 0.01 pixels per ms one pixel is 100 ms, so
            // in practice only a drag that ends on its starting pixel becomes a point.
            if (Math.abs(_cursor1Time - _cursor2Time) <= 2) {
                // Treat a very short drag as a click instead
                _cursor2Time = _cursor1Time;
                setMode(Mode.POINT_IN_TIME);
            }

            // The times are ordered before listeners read them, so getFilterExpression always
            // writes the earlier time first.
            if (_cursor1Time > _cursor2Time) {
                // Swap the values so that _cursor1Time is smaller
                long temp = _cursor1Time;
                _cursor1Time = _cursor2Time;
                _cursor2Time = temp;
            }

            fireFilterChanged();
        } else if (_mode == Mode.POINT_IN_TIME && _draggingCursor != 0) {
            fireFilterChanged();
        }
        // Ends any drag and clears hover items, whatever the mode.
        _draggingCursor = 0;
        _dashedCursor.setVisible(false);
        _tooltip.setVisible(false);
    }

    /**
     * Moves the dragged cursor, clamped to the graph bounds, and shows the time under the pointer.
     */
    @Override
    public void mouseDragged(MouseEvent event)
    {
        Point p = SwingUtilities.convertPoint((Component) event.getSource(),
                                              event.getPoint(), _graphPanel);
        if (_draggingCursor == 1) {
            _cursor1Time = _graphPanel.convertPixelsToTime(p.x);
            // Clamps to the graph bounds. Example: a drag 20 pixels left of the plot converts to a
            // time before _graphStartTime and is pinned to it.
            _cursor1Time = Math.min(_graphEndTime, Math.max(_cursor1Time, _graphStartTime));
            updateCursorPanelPositions();
        } else if (_draggingCursor == 2) {
            _cursor2Time = _graphPanel.convertPixelsToTime(p.x);
            _cursor2Time = Math.min(_graphEndTime, Math.max(_cursor2Time, _graphStartTime));
            updateCursorPanelPositions();
        }

        // The time tip is shown even when no cursor is being dragged.
        showTimeToolTip(p);

        // While a marker moves, the hover marker that showTimeToolTip just showed is hidden again,
        // and the graph is repainted so the selection shading follows.
        if (_draggingCursor != 0) {
            _dashedCursor.setVisible(false);
            _graphPanel.repaint();
        }
    }

    /**
     * Shows the hover marker at the pointer and a tip with the pointer's time, or, in RANGE, with
     * both range ends.
     */
    private void showTimeToolTip(Point point)
    {
        // Show the time that corresponds to the point in the tooltip
        long pointTime = _graphPanel.convertPixelsToTime(point.x);
        Point screenPoint = new Point(point);
        SwingUtilities.convertPointToScreen(screenPoint, _graphPanel);
        _dashedCursor.showCursor(screenPoint.x);

        // Medium date style with long time style, in the default locale; unlike the filter text,
        // this is for display only.
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.LONG);
        Date date = new Date(pointTime);
        String tip;
        // The fixed end is cursor 2 unless cursor 1 is being dragged; the two dates are put in
        // chronological order before formatting.
        if (_mode == Mode.RANGE) {
            Date date2;
            // The mouse will be dragging one of the 2 cursors. Show the current time for that cursor
            // and the other cursor's time
            if (_draggingCursor == 1) {
                date2 = new Date(_cursor2Time);
            } else {
                date2 = new Date(_cursor1Time);
            }
            if (date.after(date2)) {
                Date temp = date;
                date = date2;
                date2 = temp;
            }
            tip = formatter.format(date) + " - " + formatter.format(date2);
        } else {
            tip = formatter.format(date);
        }
        // Passes true, so the tip is placed at the top of the graph.
        _tooltip.showToolTip(screenPoint, tip, true);
    }

    /**
     * Builds a two-column HTML tip: the sample nearest the pointer on the left and, when the
     * pointer is over a suboptimal interval, that interval's description on the right.
     */
    private void showDataToolTip(Point point)
    {
        String cpuInfo = null;
        String suboptimalPerformanceInfo = null;
        StringBuilder buffer = new StringBuilder();

        // With no processor there is no sample to show, and any tip already visible is left as it
        // is.
        if (_kpiProcessor == null) {
            return;
        }

        // Show performance data info at the bottom of the panel
        long pointTime = _graphPanel.convertPixelsToTime(point.x);
        // Takes the sample closest to the pointer's time; the tip is built only when one is
        // returned.
        KPIData data = _kpiProcessor.getClosestKPIData(pointTime);
        if (data != null) {
            // Localized values are HTML-escaped before being placed into the table; each row is
            // preceded by a swatch of its series color.
            cpuInfo = "" +
                HTMLUtil.escape(_bundle.get("TIMELINE_TOOLTIP_TIME_LABEL", pointTime, pointTime)) + "<br>" +
                "<table style='padding:0'>" +
                "<tr><td>" + getHTMLColorBox(CPU_DATA_COLOR) + "</td><td>" +
                HTMLUtil.escape(_bundle.get("TIMELINE_TOOLTIP_CPU_LABEL", data.cpu)) + "</td></tr>" +
                "<tr><td>" + getHTMLColorBox(DISKIO_DATA_COLOR) + "</td><td>" +
                HTMLUtil.escape(_bundle.get("TIMELINE_TOOLTIP_DISKIO_LABEL", data.diskIO)) + "</td></tr>" +
                "<tr><td>" + getHTMLColorBox(NETWORKIO_DATA_COLOR) + "</td><td>" +
                HTMLUtil.escape(_bundle.get("TIMELINE_TOOLTIP_NETWORKIO_LABEL", data.networkIO)) + "</td></tr>" +
                "<tr><td>" + getHTMLColorBox(REQUEST_COUNT_DATA_COLOR) + "</td><td>" +
                HTMLUtil.escape(_bundle.get("TIMELINE_TOOLTIP_ACTIVE_REQ_LABEL", data.activeReq)) + "</td></tr>" +
                "</table>";
        }

        // Unlike painting, every returned interval is tested here, whether or not shouldDisplay is
        // true.
        if (_operations != null) {
            SuboptimalPerformanceInterval[] intervals = _operations.getSuboptimalPerformanceIntervals(0, 0);
            if (intervals != null) {
                for (SuboptimalPerformanceInterval interval : intervals) {
                    int left = _graphPanel.convertTimeToPixels(interval.getStartTime());
                    int right = _graphPanel.convertTimeToPixels(interval.getEndTime());
                    // The first interval whose pixel span contains the pointer wins, with both
                    // ends inclusive.
                    if (left <= point.x && point.x <= right) {
                        suboptimalPerformanceInfo =
                            getHTMLColorBox(REDUCED_PERFORMANCE_COLOR) + "&nbsp;&nbsp;" +
                            interval.getHTMLToolTipFragment();
                        break;
                    }
                }
            }
        }
        // Without a sample no tip is shown, even over an interval.
        if (cpuInfo != null) {
            // Create a string of 2 columns
            buffer.append("<html><body><table cellpadding=2 style='padding:0'>");
            buffer.append("<tr><td valign=top>");
            buffer.append(cpuInfo);
            buffer.append("</td>");
            if (suboptimalPerformanceInfo != null) {
                buffer.append("<td>&nbsp;&nbsp;</td>");
                buffer.append("<td valign=top>");
                buffer.append(suboptimalPerformanceInfo);
                buffer.append("</td>");
            }
            buffer.append("</tr></table></body></html>");
            String toolTipText = buffer.toString();
            Point screenPoint = new Point(point);
            SwingUtilities.convertPointToScreen(screenPoint, _graphPanel);
            _dashedCursor.showCursor(screenPoint.x);
            // Passes false, so the tip is placed under the plot.
            _tooltip.showToolTip(screenPoint, toolTipText, false);
        } else {
            _tooltip.setVisible(false);
        }
    }

    /**
     * Builds a small inline HTML swatch with the color as #rrggbb; ORANGE (247, 150, 70), for
     * example, becomes #f79646.
     */
    private String getHTMLColorBox(Color color)
    {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        return
            "<span style='width:16x;height:16px;border:1px solid black;background-color:#" +
            get2HexDigits(r) +
            get2HexDigits(g) +
            get2HexDigits(b) +
            "'>&nbsp;&nbsp;&nbsp;&nbsp;</span>";
    }

    /**
     * Pads one-digit hex values to two digits: 5 becomes "05" and 200 becomes "c8". Inputs are
     * color components from 0 to 255.
     */
    private String get2HexDigits(int intVal)
    {
        String val = Integer.toHexString(intVal);
        if (val.length() == 1) {
            val = "0" + val;
        }
        return val;
    }

    @Override
    public void mouseMoved(MouseEvent event)
    {
        Component sourceComponent = (Component) event.getSource();
        Window activeWindow = SwingUtilities.getWindowAncestor(sourceComponent);
        // Hover is ignored while the window is not active.
        if (activeWindow != null && !activeWindow.isActive()) {
            return;
        }
        Point p = SwingUtilities.convertPoint(sourceComponent, event.getPoint(), _graphPanel);
        // Over a marker's hit zone the hover items are hidden, so they do not cover the marker the
        // user is about to grab.
        if (_graphPanel.getDataCursorAtPoint(p) == 0) {
            showDataToolTip(p);
        } else {
            _dashedCursor.setVisible(false);
            _tooltip.setVisible(false);
        }
    }

    void addListener(Listener listener)
    {
        // Duplicate registrations are ignored, so each listener is notified once per change.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    void removeListener(Listener listener)
    {
        _listeners.remove(listener);
    }

    /**
     * Implemented by whatever needs the filter; after this callback it reads the new text through
     * getFilterExpression.
     */
    interface Listener
    {
        void timelineFilterChanged();
    }

    /**
     * Calls listeners synchronously on the calling thread, in registration order.
     */
    private void fireFilterChanged()
    {
        for (Listener listener : _listeners) {
            listener.timelineFilterChanged();
        }
    }

    /**
     * Turns the current mode and cursor times into filter text built from localized keywords and
     * the fixed millisecond date format.
     */
    String getFilterExpression()
    {
        String filterExpression;
        // ALL, and any mode not listed, return an empty expression.
        switch (_mode) {
            case ALL:
                filterExpression = "";
                break;
            case RUNNING:
                // All queries that were running at the end of the time interval
                filterExpression = ParsedFilter.STATE_KEYWORD + "=" + _bundle.get("FILTER_KEYWORD_RUNNING");
                break;
            case POINT_IN_TIME:
                // All queries that were running at the given time
                String timeString = _canonicalDateFormatter.format(_cursor1Time);
                // A point in time is written as a date range whose from and to times are the same:
                // DATE_KEYWORD=FROM t TO t.
                filterExpression = ParsedFilter.DATE_KEYWORD + "=" + _bundle.get("FILTER_KEYWORD_FROM") + " " + timeString + " " + _bundle.get("FILTER_KEYWORD_TO") + " " + timeString;
                break;
            case RANGE:
                String fromTime = _canonicalDateFormatter.format(_cursor1Time);
                String toTime = _canonicalDateFormatter.format(_cursor2Time);
                // A range is written as BETWEEN from AND to, with no field keyword in front and
                // the times in the order mouseReleased gives them.
                filterExpression = _bundle.get("FILTER_KEYWORD_BETWEEN") + " " + fromTime + " " + _bundle.get("FILTER_KEYWORD_AND") + " " + toTime;
                break;
            default:
                filterExpression = "";
        }
        return filterExpression;
    }

    private boolean dbgEnabled()
    {
        return false;
    }
}
