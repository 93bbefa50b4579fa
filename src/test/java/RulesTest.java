/*
 * JUnit tests that launch the applet through AppletHost, each run with its own page parameters,
 * and check what it computes: dates in the page's time zone, a window filled directly by init,
 * shading from status codes, mouse zoom, average lines and US-style manual-scale fields. Every
 * test calls start(), which closes the previous host before opening a new one, and close() shuts
 * down the last one after each test. Tests that read host.applet after several start() calls see
 * only the most recent run.
 */
import static java.awt.event.MouseEvent.BUTTON1_MASK;
import static java.awt.event.MouseEvent.BUTTON3_MASK;
import static java.awt.event.MouseEvent.MOUSE_CLICKED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: time zones, status codes, zoom limits, averages, US dates. */
public class RulesTest {
    /**
     * Holds the current run so that start() and close() can shut down its windows; it stays null
     * until start() is first called.
     */
    AppletHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    /**
     * Closes any earlier run first, so a test that starts the applet twice ends with only the
     * second run open.
     */
    MultiGraph start(String... changes) throws Exception {
        if (host != null) host.close();
        host = new AppletHost(changes);
        return host.start();
    }

    @Test
    public void thePagesTimeZoneBecomesAFixedOffsetWithSignAndMinutes() throws Exception {
        // All four cases format the same first point. HST at −10:00 gives 13:00 on the 15th and
        // IST at +05:30 gives 04:30 on the 16th, so that point is 23:00 UTC on the 15th. XYZ gives
        // 18:00, the New York default's −05:00.
        String[][] cases = {{"HST", "13:00:00 15/11/2026"}, {"IST", "04:30:00 16/11/2026"}, {"CET", "00:00:00 16/11/2026"},
                            {"XYZ", "18:00:00 15/11/2026"}};
        TimeZone machine = TimeZone.getDefault();
        /* a zone that no runtime knows: the machine's own, here New York */
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            for (String[] c : cases) {
                GraphApplet g = start("TimeZone=" + c[0]).g[0];
                assertEquals(c[0], c[1], g.createMyDate(g.dati_x[0][0]));
            }
        } finally {
            // Restores the machine's zone even when an assertion fails, so later tests don't run
            // in New York time.
            TimeZone.setDefault(machine);
        }
    }

    @Test
    public void aWindowReadsItsChannelsFromArraysOfTheirOwnLength() throws Exception {
        /* a window as DataLoader makes one, from builtin rows of one analog channel; seqs holds just that channel */
        MultiGraph mg = start();
        GraphApplet g = new GraphApplet();
        g.multiRef = mg;
        // The two rows are 300 s apart with values 2.5 and 3.5. Channel 0 is analog and carries
        // the name "Probe" and the unit °C.
        g.init(mg.comm, mg.cObj, new String[] {"1794783600/000/2.5", "1794783900/000/3.5"}, 2, new Color[] {Color.blue}, 1,
               new int[] {0}, false, 0, new String[] {"Probe"}, new String[] {"\u00b0C"}, new int[] {1}, 1, 3000, "GMT+01:00",
               0, null, "003 Test", 9, 0, 1, "", "", 0, 0, 5);
        assertEquals(2, g.pnt_read);
        assertEquals(3.5f, g.dati_y[0][1], 0f);
        // The legend joins the name and the unit in parentheses.
        assertEquals("Probe (\u00b0C)", g.dati_legenda[0].getText());
    }

    @Test
    public void statusCodesOfBothRowStylesShadeTheSameStopAndOffPeriods() throws Exception {
        for (String type : new String[] {"3000", "300"}) {
            MultiGraph mg = start("Xweb=" + type);
            /* the cold room stopped from 14:00 to 14:30, the freezer off from 09:00 to 10:00 */
            for (int i = 160; i < 180; i++) assertEquals(type + " " + i, i >= 167 && i < 173 ? 2 : 0, mg.g[0].dati_valid[0][i]);
            for (int i = 100; i < 125; i++) assertEquals(type + " " + i, i >= 108 && i < 120 ? 3 : 0, mg.g[1].dati_valid[0][i]);
        }
        /* not linked from 20:00 to 20:20: the builtin rows mark their own points, the older ones the points before */
        assertEquals(1, host.applet.g[0].dati_valid[0][239]);
        assertEquals(0, host.applet.g[0].dati_valid[0][243]);
        GraphApplet g = start().g[0];
        assertEquals(0, g.dati_valid[0][239]);
        assertEquals(1, g.dati_valid[0][243]);
    }

    @Test
    public void zoomKeepsInsideTheDataAndDigitalPlotsKeepTheirLevels() throws Exception {
        MultiGraph mg = start();
        GraphApplet g = mg.g[0], digital = mg.g[2];
        // Syncing both plots gives a known view to compare the zoomed views against.
        g.sync.doClick();
        digital.sync.doClick();
        long s = g.disp_start_x, e = g.disp_end_x;
        float bottom = g.disp_start_y;
        // A right click leaves both x bounds unchanged and only lowers the y floor.
        AppletHost.mouse(g, MOUSE_CLICKED, g.x_end / 2, g.y_end / 2, BUTTON3_MASK);
        assertEquals(s, g.disp_start_x);
        assertEquals(e, g.disp_end_x);
        assertTrue(g.disp_start_y < bottom);
        float top = digital.disp_end_y;
        // A left click on the digital plot narrows x from the left but keeps the top y level.
        AppletHost.mouse(digital, MOUSE_CLICKED, digital.x_end / 2, digital.y_end / 2, BUTTON1_MASK);
        assertTrue(digital.disp_start_x > s);
        assertEquals(top, digital.disp_end_y, 0f);
        /* a view of 40 ms is not zoomed further */
        g.setExtremes(s, s + 40, 1f, 2f);
        AppletHost.mouse(g, MOUSE_CLICKED, g.x_end / 2, g.y_end / 2, BUTTON1_MASK);
        assertEquals(s, g.disp_start_x);
    }

    @Test
    public void averageLinePointsSitAtEachPeriodsMiddle() throws Exception {
        GraphApplet g = start().g[1];
        AppletHost.press(g.medieJMenu);
        Window dialog = AppletHost.showing("Calculate");
        AppletHost.press(AppletHost.button(dialog, "Select all"));
        // Index 1 with 2 hours and an empty minutes field requests 2-hour periods.
        g.medie_intType.setSelectedIndex(1);
        g.medie_hourInt.setText("2");
        g.medie_minInt.setText("");
        AppletHost.press(AppletHost.button(dialog, "Calculate"));
        assertEquals(2, g.medieTotalShown);
        float sum = 0;
        for (int i = 0; i <= 24; i++) sum += g.dati_y[0][i];
        // The first average covers only points 0 and 1 and sits at point 0. The second covers
        // points 0–24 (25 points) and sits one hour later, so points are 5 minutes apart and 2
        // hours spans 24 steps.
        assertEquals(g.dati_x[0][0], g.dati_x_medie[0][0]);
        assertEquals((g.dati_y[0][0] + g.dati_y[0][1]) / 2, g.dati_y_medie[0][0], 1e-5f);
        assertEquals(g.dati_x[0][0] + 3600000L, g.dati_x_medie[0][1]);
        assertEquals(sum / 25, g.dati_y_medie[0][1], 1e-4f);
        // The last average lands on point 287, the final one of the 288 five-minute points in a
        // day.
        assertEquals(g.dati_x[0][287], g.dati_x_medie[0][g.dati_x_medie_nr[0] - 1]);
    }

    @Test
    public void usDatesPutTheMonthFirstInTheManualScale() throws Exception {
        GraphApplet g = start("DATETYPE=us").g[0];
        g.sync.doClick();
        long start = g.disp_start_x;
        AppletHost.press(g.manualJMenu);
        AppletHost.showing("Start (hh:mm:ss mm/dd/yyyy)");
        // In US mode the aMinX_d field holds the month (11) and aMinX_k holds the day (16).
        assertEquals("11", g.aMinX_d.getText());
        assertEquals("16", g.aMinX_k.getText());
        g.aMaxX_k.setText("17");
        g.aMaxX_h.setText("00");
        g.aMaxX_m.setText("00");
        AppletHost.press(g.okMS);
        assertEquals(start, g.disp_start_x);
        // Setting the end to 17th 00:00:00 gives exactly 24 h past the start, so the synced start
        // was midnight on the 16th.
        assertEquals(start + 24 * 3600000L, g.disp_end_x);
    }
}
