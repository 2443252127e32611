package com.pribera.logging;

import java.awt.Component;
import java.awt.FontMetrics;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Lays out the time axis of the Server Load graph: labelled major ticks at round local times,
 * spaced so that their labels do not overlap, with unlabelled minor ticks between them.
 */
class TimeScale {
    private static final int MIN_LABEL_GAP = 12;      // px from the end of a label to the next major tick
    private static final int MIN_MINOR_SPACING = 5;   // px; minor ticks closer than this are left out

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Candidate spacings of the major ticks, smallest first, each with the number of minor steps
     * from one major tick to the next.
     */
    private static final long[][] SPACINGS = {
        {SECOND, 5}, {2 * SECOND, 4}, {5 * SECOND, 5}, {10 * SECOND, 5}, {15 * SECOND, 3}, {30 * SECOND, 6},
        {MINUTE, 4}, {2 * MINUTE, 4}, {5 * MINUTE, 5}, {10 * MINUTE, 5}, {15 * MINUTE, 3}, {30 * MINUTE, 6},
        {HOUR, 4}, {2 * HOUR, 4}, {3 * HOUR, 3}, {6 * HOUR, 6}, {12 * HOUR, 4}, {DAY, 4}, {7 * DAY, 7},
    };

    static class Tick {
        int position;       // pixels from the left edge of the graph's inner area
        String label;       // null for a minor tick

        Tick(int position, String label) {
            this.position = position;
            this.label = label;
        }
    }

    /**
     * The graph spans startTime to endTime, which are written into minMax[0] and minMax[1]. A time
     * t lies at (t - startTime) * width / (endTime - startTime + 1) pixels, the mapping the
     * timeline uses for its data and cursors. Ticks are appended in increasing position. The
     * labels are measured in the owner's font.
     */
    static void layoutTicks(Component owner, int width, long startTime, long endTime, long[] minMax,
                            ArrayList<Tick> ticks) {
        minMax[0] = startTime;
        minMax[1] = endTime;
        if (width <= 0 || endTime < startTime) {
            return;
        }

        double pixelsPerMs = (double) width / (endTime - startTime + 1);
        FontMetrics fm = owner.getFontMetrics(owner.getFont());

        // The first spacing whose labels fit, or else the widest one.
        long spacing = 0;
        long minorSteps = 1;
        DateFormat format = null;
        for (long[] candidate : SPACINGS) {
            spacing = candidate[0];
            minorSteps = candidate[1];
            format = getFormat(spacing);
            int labelWidth = fm.stringWidth(format.format(new Date(endTime)));
            if (spacing * pixelsPerMs >= labelWidth + MIN_LABEL_GAP) {
                break;
            }
        }
        long step = spacing / minorSteps;
        if (step * pixelsPerMs < MIN_MINOR_SPACING) {
            step = spacing;
        }

        // Ticks fall on multiples of the step in local time, so the labels read 10:15, 10:30, ...
        long offset = TimeZone.getDefault().getOffset(startTime);
        long time = Math.floorDiv(startTime + offset + step - 1, step) * step - offset;
        // Hourly and longer spacings label midnight with the date instead.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        for (; time <= endTime; time += step) {
            int position = (int) ((time - startTime) * pixelsPerMs);
            String label = null;
            if (Math.floorMod(time + offset, spacing) == 0) {
                boolean midnight = spacing >= HOUR && Math.floorMod(time + offset, DAY) == 0;
                label = (midnight ? dateFormat : format).format(new Date(time));
            }
            ticks.add(new Tick(position, label));
        }
    }

    private static DateFormat getFormat(long spacing) {
        if (spacing < MINUTE) {
            return DateFormat.getTimeInstance(DateFormat.MEDIUM);
        } else if (spacing < DAY) {
            return DateFormat.getTimeInstance(DateFormat.SHORT);
        }
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }
}
