package com.pribera.logging;

import static com.pribera.logging.ServerLogWindowTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.asa.logon.ASAConnectionInfo;
import com.sybase.util.NumericTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own with the French default locale (see the pom), whose filter keywords are
 * translated ("état", "depuis ... jusqu'à", "entre ... et"). The expressions that the timeline and
 * the filter dialog build must still be read as constraints, not as plain text.
 */
@Timeout(60)
class FilterExpressionFrenchTest {
	private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

	@TempDir
	Path configDir;

	private static Date[] interval(ParsedFilter filter) {
		Date[] start = new Date[1], end = new Date[1];
		assertTrue(filter.getTimeInterval(start, end, new boolean[1]));
		assertTrue(filter.getPlainTextFilters().isEmpty());
		return new Date[] { start[0], end[0] };
	}

	@Test
	void timelineSelectionsFilterByStateAndTime() throws Exception {
		assertEquals("fr", Locale.getDefault().getLanguage());
		System.setProperty("profiler.configDir", configDir.toString());
		SwingUtilities.invokeAndWait(() -> {
			try {
				ServerLogWindow window = ServerLogWindow.open((ASAConnectionInfo) null);
				TimelinePanel timeline = (TimelinePanel) field(window, "_timeline");

				timeline.showRunning();
				assertEquals(ParsedFilter.State.RUNNING, window.getParsedFilter().getRequiredState());
				assertTrue(window.getParsedFilter().getPlainTextFilters().isEmpty());

				// The span that loaded server-load data would give the graph: one hour.
				Field start = TimelinePanel.class.getDeclaredField("_graphStartTime");
				Field end = TimelinePanel.class.getDeclaredField("_graphEndTime");
				start.setAccessible(true);
				end.setAccessible(true);
				long t0 = System.currentTimeMillis() - 3_600_000L;
				start.setLong(timeline, t0);
				end.setLong(timeline, t0 + 3_600_000L);
				JComponent graph = (JComponent) field(timeline, "_graphPanel");
				int w = graph.getWidth();

				timeline.mouseClicked(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, 0, 0, w / 2, 20, 1, false));
				Date[] point = interval(window.getParsedFilter());
				assertEquals(point[0], point[1]);

				// Dragging the point's handle moves the instant that the tabs show.
				timeline.mousePressed(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, 0, w / 2, 20, 1, false));
				timeline.mouseDragged(new MouseEvent(graph, MouseEvent.MOUSE_DRAGGED, 0, 0, w / 3, 20, 1, false));
				timeline.mouseReleased(new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, 0, 0, w / 3, 20, 1, false));
				Date[] moved = interval(window.getParsedFilter());
				assertEquals(moved[0], moved[1]);
				assertTrue(moved[0].before(point[0]));

				timeline.mousePressed(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, 0, w / 4, 20, 1, false));
				timeline.mouseDragged(new MouseEvent(graph, MouseEvent.MOUSE_DRAGGED, 0, 0, 3 * w / 4, 20, 1, false));
				timeline.mouseReleased(new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, 0, 0, 3 * w / 4, 20, 1, false));
				Date[] range = interval(window.getParsedFilter());
				assertTrue(range[0].getTime() > t0 && range[0].before(range[1]) && range[1].getTime() <= t0 + 3_600_000L);
				// An operation that started before the range and is still running overlaps it.
				assertTrue(window.getParsedFilter().matches(new ExecuteStatementOperation(new Operations(false), t0 + 60_000L, "waitfor delay '1:00'")));

				window.close();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	void filterDialogStateChoiceFiltersByState() throws Exception {
		String[] expression = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			// Runs inside the dialog's modal wait, as the user's choice and click would.
			SwingUtilities.invokeLater(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof FilterDialog && w.isShowing()) {
						findCombo(w, BUNDLE.get("FILTER_DIALOG_BLOCKED_ITEM")).setSelectedItem(BUNDLE.get("FILTER_DIALOG_BLOCKED_ITEM"));
						ServerLogWindowTest.find(w, NumericTextField.class).setText("5");
						ServerLogWindowTest.button(w, BUNDLE.get("FILTER_DIALOG_OK_BUTTON")).doClick();
					}
				}
			});
			expression[0] = FilterDialog.open(null, new Operations(false));
		});
		assertEquals(ParsedFilter.State.BLOCKED, new ParsedFilter(expression[0]).getRequiredState());
		assertTrue(new ParsedFilter(expression[0]).getPlainTextFilters().isEmpty());
		// The execution time of more than 5 s, under its translated keyword, is a criterion too.
		long now = System.currentTimeMillis();
		assertTrue(new ParsedFilter(expression[0]).matches(blocked(now - 10_000L)));
		assertFalse(new ParsedFilter(expression[0]).matches(blocked(now - 1_000L)));
	}

	/** A statement started at the time and still blocked. */
	private static Operation blocked(long startTime) {
		ExecuteStatementOperation operation = new ExecuteStatementOperation(new Operations(false), startTime, "update t set v = 1");
		operation.addBlockingInterval(startTime, 2, 'R', 0, 1);
		return operation;
	}

	private static JComboBox<?> findCombo(Container container, String item) {
		for (Component c : container.getComponents()) {
			if (c instanceof JComboBox) {
				JComboBox<?> combo = (JComboBox<?>) c;
				for (int i = 0; i < combo.getItemCount(); i++) {
					if (item.equals(combo.getItemAt(i)))
						return combo;
				}
			}
			if (c instanceof Container) {
				JComboBox<?> found = findCombo((Container) c, item);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
