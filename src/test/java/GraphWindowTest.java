/*
 * Drives a graph window the way a user does and checks its view fields, title, dialogs and
 * rendered colours. Before each test a host loads the three windows g, other and digital, and w
 * and h hold the plot's size for mouse coordinates. click, drag and key feed synthetic events
 * through AppletHost, each followed by queue flushes, and view packs the four view bounds into
 * longs so views compare exactly. Windows start synced, so tests that check one window alone first
 * toggle its Sync item off with g.sync.doClick().
 */
import static java.awt.event.MouseEvent.BUTTON1_MASK;
import static java.awt.event.MouseEvent.BUTTON3_MASK;
import static java.awt.event.MouseEvent.CTRL_MASK;
import static java.awt.event.MouseEvent.MOUSE_CLICKED;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A graph window's jobs, through its menus, mouse, keys and dialogs: jobs 8 to 19, 23 and 24. */
public class GraphWindowTest {
    AppletHost host;
    GraphApplet g, other, digital;
    int w, h;

    @Before
    public void open() throws Exception {
        host = new AppletHost();
        MultiGraph mg = host.start();
        g = mg.g[0];
        other = mg.g[1];
        digital = mg.g[2];
        w = g.thisGraph.getWidth();
        h = g.thisGraph.getHeight();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Press, release and click in that order, each flushed separately, as AWT sends them for a
     * real click.
     */
    void click(GraphApplet on, int x, int y, int modifiers) throws Exception {
        AppletHost.mouse(on, MOUSE_PRESSED, x, y, modifiers);
        AppletHost.mouse(on, MOUSE_RELEASED, x, y, modifiers);
        AppletHost.mouse(on, MOUSE_CLICKED, x, y, modifiers);
    }

    /**
     * A single drag event jumps straight to the end point, with no intermediate moves.
     */
    void drag(GraphApplet on, int x0, int y0, int x1, int y1) throws Exception {
        AppletHost.mouse(on, MOUSE_PRESSED, x0, y0, BUTTON1_MASK);
        AppletHost.mouse(on, MOUSE_DRAGGED, x1, y1, BUTTON1_MASK);
        AppletHost.mouse(on, MOUSE_RELEASED, x1, y1, BUTTON1_MASK);
    }

    void key(GraphApplet on, int code) throws Exception {
        // Sent to the window rather than the plot panel, as a KEY_PRESSED event only, with no
        // typed character.
        on.dispatchEvent(new KeyEvent(on, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
        AppletHost.flush();
    }

    static long[] view(GraphApplet on) {
        // The float bounds are stored as raw int bits, so equality needs no tolerance.
        return new long[] {on.disp_start_x, on.disp_end_x, Float.floatToIntBits(on.disp_start_y), Float.floatToIntBits(on.disp_end_y)};
    }

    @Test
    public void clickZoomsInWithTheLeftButtonAndOutWithTheOthers() throws Exception {
        g.sync.doClick();
        // A Ctrl+left click in the middle moves each edge inward by 3% of the span: a span of 1
        // 000 000 ms moves each edge by 30 000.
        long s = g.disp_start_x, e = g.disp_end_x, d = (long) ((e - s) * 0.03);
        click(g, w / 2, h / 2, BUTTON1_MASK | CTRL_MASK);
        assertEquals(s + d, g.disp_start_x);
        assertEquals(e - d, g.disp_end_x);
        // A right click then zooms out, moving the start back by about 1.1% of the new span,
        // computed in float and truncated.
        long span = g.disp_end_x - g.disp_start_x, out = (long) (span * 0.011111111f);
        click(g, w / 2, h / 2, BUTTON3_MASK);
        assertEquals(s + d - out, g.disp_start_x);
        /* top left ninth: the left edge and the top stay */
        float top = g.disp_end_y;
        long left = g.disp_start_x;
        click(g, 5, 5, BUTTON1_MASK);
        assertEquals(left, g.disp_start_x);
        assertEquals(top, g.disp_end_y, 0f);
        // other keeps the original start because g is no longer synced.
        assertEquals(s, other.disp_start_x);
    }

    @Test
    public void rectangleShowsItsSpanInTheTitleAndAClickInsideZoomsToIt() throws Exception {
        g.sync.doClick();
        long s = g.disp_start_x, span = g.disp_end_x - s;
        float top = g.disp_end_y, vspan = top - g.disp_start_y;
        drag(g, w / 4, h / 4, w / 2, h / 2);
        String title = g.getTitle();
        assertTrue(title, title.startsWith(g.coTitle + "    " + g.createMyDate(g.lastRectStart) + " <-> "
                                           + g.createMyDate(g.lastRectEnd) + " ("));
        // The span part gives whole hours, minutes and a decimal value in degrees Celsius.
        assertTrue(title, title.matches(".*\\(\\d+h \\d+min , [0-9.]+ \u00b0C\\)"));
        // A click at a third of the plot lies inside the rectangle from a quarter to a half, so it
        // zooms to that rectangle.
        click(g, w / 3, h / 3, BUTTON1_MASK);
        // Pixels map to time over w − 1 steps, pixel 0 being the start and pixel w − 1 the end:
        // with w = 401 and a span of 400 000 ms, pixel 100 gives start + 100 000. Vertically the
        // scale uses h steps counted down from the top.
        assertEquals(s + (long) (w / 4) * span / (w - 1), g.disp_start_x);
        assertEquals(s + (long) (w / 2) * span / (w - 1), g.disp_end_x);
        assertEquals(top - (h / 4) * vspan / h, g.disp_end_y, 1e-4f);
        assertEquals(top - (h / 2) * vspan / h, g.disp_start_y, 1e-4f);
    }

    @Test
    public void arrowKeysPanInsideTheDataLeftAndRightAndFreelyUpAndDown() throws Exception {
        g.sync.doClick();
        long[] first = view(g);
        // At the full data range, left and right move nothing, because panning sideways stays
        // inside the data.
        key(g, KeyEvent.VK_LEFT);
        key(g, KeyEvent.VK_RIGHT);
        assertEquals(first[0], g.disp_start_x);
        assertEquals(first[1], g.disp_end_x);
        // Four Ctrl zooms narrow the view, leaving room to pan.
        for (int i = 0; i < 4; i++) click(g, w / 2, h / 2, BUTTON1_MASK | CTRL_MASK);
        // Each arrow key moves the view by 10% of its span, computed in float.
        long s = g.disp_start_x, step = (long) ((g.disp_end_x - s) * 0.1f);
        key(g, KeyEvent.VK_LEFT);
        assertEquals(s - step, g.disp_start_x);
        key(g, KeyEvent.VK_RIGHT);
        assertEquals(s, g.disp_start_x);
        float bottom = g.disp_start_y, vstep = (g.disp_end_y - bottom) * 0.1f;
        // Up and down have no data limit: 20 steps raise the bottom by twice the view height.
        for (int i = 0; i < 20; i++) key(g, KeyEvent.VK_UP);
        assertEquals(bottom + 20 * vstep, g.disp_start_y, 1e-3f);
        key(g, KeyEvent.VK_DOWN);
        assertEquals(bottom + 19 * vstep, g.disp_start_y, 1e-3f);
    }

    @Test
    public void mouseReadoutShowsTimeAndValueOrTheDigitalLevel() throws Exception {
        g.focusGained(null);
        AppletHost.mouse(g, MOUSE_MOVED, w / 2, h / 2, 0);
        // The title shows the mouse time and the value rounded to two decimals, followed by the
        // degree unit.
        assertEquals(g.coTitle + "    " + g.createMyDate(g.act_mouse_x) + "  " + Math.round(g.act_mouse_y * 100) / 100.0f
                     + " \u00b0C", g.getTitle());
        digital.focusGained(null);
        int dh = digital.thisGraph.getHeight();
        for (float level : new float[] {0.05f, 1.05f}) {
            // Converts a level to its pixel row, counted from the bottom of the plot: with dh =
            // 200 and a range of −0.5 to 1.5, level 0.05 gives row 145. Levels below 1 must read
            // OFF and the others ON.
            int y = (int) (dh - dh * (level - digital.disp_start_y) / (digital.disp_end_y - digital.disp_start_y));
            AppletHost.mouse(digital, MOUSE_MOVED, w / 2, y, 0);
            assertTrue(digital.getTitle(), digital.getTitle().endsWith(level < 1 ? " OFF" : " ON"));
        }
    }

    @Test
    public void syncedWindowsFollowEachOthersZoomPanRectangleResetAndScale() throws Exception {
        // The expected edges apply the same 3% step to each successive span, with long truncation,
        // six times.
        long s = g.disp_start_x, e = g.disp_end_x;
        for (int i = 0; i < 6; i++) {
            click(g, w / 2, h / 2, BUTTON1_MASK | CTRL_MASK);
            long d = (long) ((e - s) * 0.03);
            s += d;
            e -= d;
        }
        for (GraphApplet on : host.windows()) assertEquals(s, on.disp_start_x);
        long step = (long) ((e - s) * 0.1f);
        key(g, KeyEvent.VK_LEFT);
        key(g, KeyEvent.VK_LEFT);
        // Two left keys on g must pan other by two steps of g's span.
        assertEquals(s - 2 * step, other.disp_start_x);
        // Two rounds of rectangle plus click, so the second zoom starts from an already zoomed
        // view; other and digital must follow each time.
        for (int i = 0; i < 2; i++) {
            drag(g, w / 4, h / 4, w / 2, h / 2);
            click(g, w / 3, h / 3, BUTTON1_MASK);
            assertEquals(g.disp_start_x, other.disp_start_x);
            assertEquals(g.disp_end_x, digital.disp_end_x);
        }
        // Reset on g must reset the synced windows too.
        g.resetJMenu.doClick();
        AppletHost.flush();
        assertEquals(other.orig_sx, other.disp_start_x);
        assertEquals(other.orig_ex, other.disp_end_x);
        /* turning Sync on again sends this window's time range to the others */
        other.sync.doClick();
        click(other, w / 2, h / 2, BUTTON1_MASK);
        assertEquals(g.orig_sx, g.disp_start_x);
        other.sync.doClick();
        AppletHost.flush();
        assertEquals(other.disp_start_x, g.disp_start_x);
        assertEquals(other.disp_end_x, digital.disp_end_x);
    }

    @Test
    public void gridTurnsOffAndOn() throws Exception {
        // 0xC0C0C0 is counted as the grid colour: present by default, absent after one toggle,
        // back after the second.
        assertTrue(DownloadTest.count(DownloadTest.render(g), 0xC0C0C0) > 0);
        g.grid.doClick();
        assertEquals(0, DownloadTest.count(DownloadTest.render(g), 0xC0C0C0));
        g.grid.doClick();
        assertTrue(DownloadTest.count(DownloadTest.render(g), 0xC0C0C0) > 0);
    }

    @Test
    public void crosshairIsShownInTheOtherWindowsAndFollowsTheMouse() throws Exception {
        assertTrue(g.isCross);
        // At two positions 40 pixels apart, both other windows must follow the same x pixel and
        // the same time.
        for (int x : new int[] {w / 3, w / 3 + 40}) {
            AppletHost.mouse(g, MOUSE_MOVED, x, h / 2, 0);
            for (GraphApplet on : new GraphApplet[] {other, digital}) {
                assertEquals(x, on.mousePosX);
                assertEquals(g.act_mouse_x, on.act_mouse_x);
            }
        }
        g.cross.doClick();
        AppletHost.flush();
        // Turning the crosshair off in g must turn it off in every window, including the tick on
        // digital's menu item.
        assertFalse(g.isCross || other.isCross || digital.cross.getState());
    }

    @Test
    public void legendWindowListsTheSeriesInTheirColours() throws Exception {
        g.legendaJMenu.doClick();
        assertTrue(g.legendaWin.isShowing());
        javax.swing.JLabel room = AppletHost.find(g.legendaWin, c -> "Room probe (\u00b0C)".equals(AppletHost.text(c)));
        assertEquals(g.dati_color[0], room.getForeground());
        assertEquals(g.dati_color[1], ((javax.swing.JLabel) AppletHost.find(g.legendaWin,
            c -> "Evaporator probe (\u00b0C)".equals(AppletHost.text(c)))).getForeground());
    }

    @Test
    public void averagesPerSelectedSeriesOverThePeriodOrTheRectangle() throws Exception {
        AppletHost.press(g.medieJMenu);
        Window dialog = AppletHost.showing("Calculate");
        // medieTotal counts the series offered, one check box each.
        assertEquals(2, g.medieTotal);
        AppletHost.press(AppletHost.button(dialog, "Select all"));
        assertTrue(g.windowCBS[0].isSelected() && g.windowCBS[1].isSelected());
        AppletHost.press(AppletHost.button(dialog, "Select none"));
        assertFalse(g.windowCBS[0].isSelected() || g.windowCBS[1].isSelected());
        AppletHost.press(g.windowCBS[1]);
        // Neither a zero period nor a non-numeric one may produce an average.
        for (String[] period : new String[][] {{"0", "0"}, {"x", "y"}}) {
            g.medie_hourInt.setText(period[0]);
            g.medie_minInt.setText(period[1]);
            AppletHost.press(AppletHost.button(dialog, "Calculate"));
            assertEquals(0, g.medieTotalShown);
        }
        g.medie_hourInt.setText("1");
        g.medie_minInt.setText("0");
        AppletHost.press(AppletHost.button(dialog, "Calculate"));
        assertFalse(dialog.isShowing());
        /* square: the first hour's 13 samples of the evaporator, flat from 00:00 to 01:00 */
        float sum = 0;
        for (int i = 0; i <= 12; i++) sum += g.dati_y[1][i];
        assertEquals(1, g.medieTotalShown);
        assertEquals(g.dati_color[1], g.dati_color_medie[0]);
        assertEquals(sum / 13, g.dati_y_medie[0][0], 1e-4f);
        assertEquals(g.dati_y_medie[0][0], g.dati_y_medie[0][1], 0f);
        // Each hourly segment holds a start and an end point at the same mean, so 24 hours give 48
        // points, the first ending at the time of sample 12.
        assertEquals(g.dati_x[1][12], g.dati_x_medie[0][1]);
        assertEquals(2 * 24, g.dati_x_medie_nr[0]);
        /* area: the mean of the points inside the last rectangle, one segment per series */
        drag(g, w / 4, h / 4, w / 2, h / 2);
        AppletHost.press(g.medieJMenu);
        dialog = AppletHost.showing("Calculate");
        // Index 2 selects the area type, which disables the period fields.
        g.medie_intType.setSelectedIndex(2);
        assertFalse(g.medie_hourInt.isEnabled());
        AppletHost.press(AppletHost.button(dialog, "Calculate"));
        assertEquals(1, g.areaPoints.size());
        // areaPoints is keyed by string index; its one point records the rectangle start and
        // series index 1.
        GraphApplet.AreaPoint p = (GraphApplet.AreaPoint) g.areaPoints.get("0");
        assertEquals(g.lastRectStart, p.x0);
        assertEquals(1, p.idx);
        // Turning averages off must clear both the period averages and the area points.
        g.offmedieJMenu.doClick();
        assertEquals(0, g.medieTotalShown + g.areaPoints.size());
    }

    @Test
    public void bandsBetweenValidLimitsOrTheErrorDialog() throws Exception {
        AppletHost.press(g.sepaJMenu);
        Window dialog = AppletHost.showing("Apply");
        // Colour indexes 1 and 3 for the high and low bands lead to the 0x7777FF and 0xFF7777
        // pixels counted after rendering.
        g.sepColor1.setSelectedIndex(1);
        g.sepColor3.setSelectedIndex(3);
        String max = "" + g.max_y, min = "" + g.min_y;
        // Each pair must be refused: a non-numeric high, a low above the high, a high above the
        // data maximum and a low below the data minimum. Appending 1 to the decimal string pushes
        // the limit outward, since 12.5 becomes 12.51 and −8.6 becomes −8.61.
        for (String[] bad : new String[][] {{"high", "0"}, {"0", "5"}, {max + "1", "0"}, {"0", min + "1"}}) {
            g.sepHighTA.setText(bad[0]);
            g.sepLowTA.setText(bad[1]);
            AppletHost.press(AppletHost.button(dialog, "Apply"));
            assertTrue(String.join(" ", bad), g.sepError.isShowing());
            AppletHost.press(AppletHost.button(g.sepError, "Abort"));
            assertFalse(g.sepActive || g.sepError.isShowing());
        }
        g.sepHighTA.setText("5");
        // A comma decimal is accepted: −5,5 is read as −5.5.
        g.sepLowTA.setText("-5,5");
        AppletHost.press(AppletHost.button(dialog, "Apply"));
        assertFalse(dialog.isShowing());
        assertTrue(g.sepActive);
        assertEquals(-5.5f, g.sepLow, 0f);
        java.awt.image.BufferedImage plot = DownloadTest.render(g);
        assertTrue(DownloadTest.count(plot, 0x7777FF) > 0);
        assertTrue(DownloadTest.count(plot, 0xFF7777) > 0);
        g.offsepaJMenu.doClick();
        assertFalse(g.sepActive);
        // Cancel must close the band dialog without applying anything.
        AppletHost.press(g.sepaJMenu);
        AppletHost.press(AppletHost.button(AppletHost.showing("Apply"), "Cancel"));
        assertFalse(g.sepaWin.isShowing());
    }

    @Test
    public void resetReturnsToTheFirstView() throws Exception {
        g.sync.doClick();
        long[] first = view(g);
        // A zoom and a pan, then reset must restore all four bounds bit for bit.
        click(g, w / 2, h / 2, BUTTON1_MASK);
        key(g, KeyEvent.VK_UP);
        g.resetJMenu.doClick();
        assertEquals(java.util.Arrays.toString(first), java.util.Arrays.toString(view(g)));
    }

    @Test
    public void manualScaleAppliesTheFieldsOrShowsTheError() throws Exception {
        g.sync.doClick();
        long[] first = view(g);
        AppletHost.press(g.manualJMenu);
        Window dialog = AppletHost.showing("     OK     ");
        // The fields start from the current view, so OK with nothing changed must keep the view.
        assertEquals("00", g.aMinX_h.getText());
        assertEquals("16", g.aMinX_d.getText());
        assertEquals("2026", g.aMaxX_y.getText());
        AppletHost.press(g.okMS);
        assertFalse(dialog.isShowing());
        assertEquals(first[0], g.disp_start_x);
        assertEquals(first[1], g.disp_end_x);
        assertEquals(Float.intBitsToFloat((int) first[3]), g.disp_end_y, 1e-4f);

        AppletHost.press(g.manualJMenu);
        // A start hour of 06 moves the start 6 hours later in milliseconds; the Y fields −1 and 9
        // come out as −2 and 10.
        g.aMinX_h.setText("06");
        g.askMinY.setText("-1");
        g.askMaxY.setText("9");
        AppletHost.press(g.okMS);
        assertEquals(first[0] + 6 * 3600000L, g.disp_start_x);
        assertEquals(-2f, g.disp_start_y, 1e-5f);
        assertEquals(10f, g.disp_end_y, 1e-5f);
        // Unsynced, other is left untouched.
        assertEquals(first[0], other.disp_start_x);

        AppletHost.press(g.manualJMenu);
        // A non-numeric Y limit opens the scale error; cancelling both dialogs leaves the last
        // good scale.
        g.askMaxY.setText("nine");
        AppletHost.press(g.okMS);
        assertTrue(g.errorScale.isShowing());
        AppletHost.press(g.cancelMSE);
        AppletHost.press(g.cancelMS);
        assertFalse(g.errorScale.isShowing() || g.manualScale.isShowing());
        assertEquals(-2f, g.disp_start_y, 1e-5f);

        /* synced, OK goes to every synced window */
        g.sync.doClick();
        AppletHost.press(g.manualJMenu);
        g.aMinX_h.setText("12");
        AppletHost.press(g.okMS);
        // Synced again, OK moves the start of both g and other 12 hours later.
        assertEquals(first[0] + 12 * 3600000L, other.disp_start_x);
        assertEquals(first[0] + 12 * 3600000L, g.disp_start_x);
    }

    @Test
    public void backgroundHelpExplainsTheShadingColours() throws Exception {
        AppletHost.press(g.bghelpJMenu);
        // The three shading texts are looked up in any showing window; only the first window found
        // is closed afterwards.
        Window help = AppletHost.showing("Device stopped");
        AppletHost.showing("Device off");
        AppletHost.showing("Device not linked");
        AppletHost.press(AppletHost.button(help, "Close"));
        assertFalse(help.isShowing());
    }

    @Test
    public void closingTheLegendHidesItAndClosingTheLastWindowOpensClosew() throws Exception {
        // Closing the legend only hides it, and its graph window stays visible.
        g.legendaWin.dispatchEvent(new WindowEvent(g.legendaWin, WindowEvent.WINDOW_CLOSING));
        assertFalse(g.legendaWin.isVisible());
        assertTrue(g.isVisible());
        for (GraphApplet on : host.windows()) {
            // closew.html must not open before the last window closes; the list is checked before
            // each window's own close.
            assertTrue(host.shown.isEmpty());
            on.dispatchEvent(new WindowEvent(on, WindowEvent.WINDOW_CLOSING));
            AppletHost.flush();
            assertFalse(on.isVisible());
        }
        assertEquals(java.util.List.of(new java.net.URL(host.codeBase, "/closew.html")), host.shown);
    }
}
