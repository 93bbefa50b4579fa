/*
 * Tests the applet from start to the finished download: the status panel, the loaded series,
 * per-device record counts, older server formats, error texts, the sandbox warning, abort and
 * stop. Each test builds a fresh AppletHost through start, optionally with parameter changes. The
 * After method closes only the host stored last, so tests that restart in the middle close the
 * previous host themselves. Plot colours are checked by painting a graph window into an image with
 * render and counting exact RGB matches with count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

/** Start, download and the graph windows (MultiGraph, DataLoader): jobs 1 to 7 and 25. */
public class DownloadTest {
    AppletHost host;

    @After
    public void close() {
        // host stays null when a test fails before building one.
        if (host != null) host.close();
    }

    MultiGraph start(String... changes) throws Exception {
        host = new AppletHost(changes);
        return host.start();
    }

    @Test
    public void startShowsStateProgressAndAbortInThePageLanguage() throws Exception {
        MultiGraph mg = start();
        Panel panel = (Panel) mg.getComponent(0);
        // The status panel is the applet's first child and holds the state label, the progress
        // label and the abort button in that order.
        assertEquals(mg.state, panel.getComponent(0));
        assertEquals(mg.progress, panel.getComponent(1));
        assertEquals(mg.abort, panel.getComponent(2));
        GraphApplet g = mg.g[0];
        assertEquals("Tools", g.tool_menu.getText());
        assertEquals("Scale", g.scale_menu.getText());
        assertEquals("Help", g.help_menu.getText());
        assertEquals("Averages...", g.medieJMenu.getText());
    }

    @Test
    public void builtinDownloadLoadsEveryRecordAndOffersCloseAll() throws Exception {
        /* a page without DenGraph: the default density */
        host = new AppletHost();
        // Removed after the constructor has read the file but before start, so the applet sees no
        // DenGraph at all.
        host.params.remove("DenGraph");
        MultiGraph mg = host.start();
        assertEquals("Graphs loaded", mg.state.getText());
        assertEquals("Records loaded: 288", mg.progress.getText());
        assertEquals("Close all", mg.abort.getText());
        assertEquals(288, mg.g[0].pnt_read);
        /* 00:00 CET, room probe 2.2, evaporator -8.6, compressor on, defrost off */
        assertEquals(1794783600000L, mg.g[0].dati_x[0][0]);
        assertEquals(2.2f, mg.g[0].dati_y[0][0], 0f);
        assertEquals(-8.6f, mg.g[0].dati_y[1][0], 0f);
        assertEquals(1f, mg.g[2].dati_y[0][0], 0f);
        assertEquals(2f, mg.g[2].dati_y[1][0], 0f);
    }

    @Test
    public void eachDeviceKeepsItsOwnRecordCount() throws Exception {
        /* the freezer's log up to noon: 144 records against the cold room's 288 */
        Path log = Path.of("stubs", "logs", "1003.log");
        // Writes 1003.log as the first 147 lines of 1002.log, taken as 3 leading lines plus 144
        // records, so the two logs differ only in length; the finally deletes the file even when
        // an assertion fails.
        Files.write(log, Files.readAllLines(Path.of("stubs", "logs", "1002.log")).subList(0, 3 + 144));
        try {
            MultiGraph mg = start("1-UID=1003");
            assertEquals(288, mg.g[0].pnt_read);
            assertEquals(144, mg.g[1].pnt_read);
        } finally {
            Files.delete(log);
        }
    }

    @Test
    public void olderServersGiveTheSameSeriesAsTheBuiltinOne() throws Exception {
        // The built-in run is closed before each restart, because start replaces the host field.
        float[][][] builtin = series(start().g);
        host.close();
        // Xweb picks the server type; both 300 and 500 must give, window by window and series by
        // series, arrays equal to the built-in ones.
        for (String type : new String[] {"300", "500"}) {
            MultiGraph mg = start("Xweb=" + type);
            assertEquals(type, "Graphs loaded", mg.state.getText());
            float[][][] old = series(mg.g);
            for (int w = 0; w < 3; w++) assertArrayEquals(type, builtin[w], old[w]);
            assertEquals(2, mg.g[2].dati_valid[0][167]);
            host.close();
        }
    }

    /**
     * Copies only the first pnt_read values of each displayed series, so unused tails of larger
     * arrays never affect the comparison; it indexes windows 0 to 2, so g must hold three non-null
     * windows.
     */
    static float[][][] series(GraphApplet[] g) {
        float[][][] s = new float[3][][];
        for (int w = 0; w < 3; w++) {
            s[w] = new float[g[w].valuesDisplayed][];
            for (int v = 0; v < s[w].length; v++) s[w][v] = java.util.Arrays.copyOf(g[w].dati_y[v], g[w].pnt_read);
        }
        return s;
    }

    @Test
    public void downloadErrorsAreShownInThePanel() throws Exception {
        // An unknown UID gives the network error texts and turns the abort button into Exit; the
        // second run shows that a changed EndTime can leave too few records to draw.
        MultiGraph mg = start("1-UID=9999");
        assertEquals("Network error: the logger did not answer", mg.state.getText());
        assertEquals("Please try again later", mg.progress.getText());
        assertEquals("Exit", mg.abort.getText());
        host.close();
        mg = start("EndTime=1794783600");
        assertEquals("Too few records to draw a graph", mg.state.getText());
    }

    @Test
    public void sandboxedAppletWarnsAndItsButtonOpensClosew() throws Exception {
        host = new AppletHost();
        // The host runs on its own thread because start does not return until the warning is
        // answered, and the test thread must stay free to press Continue.
        Thread hostThread = new Thread(() -> {
            try {
                host.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Refuses any permission named user.dir, and only on the host thread; every other check
        // passes, so the test harness keeps running normally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
                if (Thread.currentThread() == hostThread && p.getName().equals("user.dir")) throw new SecurityException("sandbox");
            }
        });
        try {
            hostThread.start();
            AppletHost.showing("No permission to use the local files: the graphs cannot be shown.");
        } finally {
            // Removed in finally, once the warning shows or the wait fails, so later tests never
            // run under this manager.
            System.setSecurityManager(null);
        }
        // Continue must leave no graph window and send the browser to closew.html under the
        // codebase.
        AppletHost.press(AppletHost.button(AppletHost.showing("Continue"), "Continue"));
        hostThread.join();
        assertEquals(List.of(new URL(host.codeBase, "/closew.html")), host.shown);
        assertTrue(host.windows().isEmpty());
    }

    @Test
    public void abortStopsTheDownloadOrClosesEveryWindow() throws Exception {
        // The latch holds the DataLoader inside its StartTime lookup, which keeps the download
        // running until the abort button has been pressed.
        CountDownLatch pressed = new CountDownLatch(1);
        host = new AppletHost() {
            public String getParameter(String name) {
                // Only the loader thread's lookup waits; reads of the same parameter from other
                // threads return at once.
                if (name.equals("StartTime") && Thread.currentThread() instanceof DataLoader) {
                    try {
                        pressed.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.getParameter(name);
            }
        };
        Thread hostThread = new Thread(() -> {
            try {
                host.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        hostThread.start();
        while (host.applet.abort == null || !host.applet.abort.isShowing()) Thread.sleep(20);
        host.applet.abort.doClick();
        // Released only after the click, so the abort arrives while the download is still in
        // progress.
        pressed.countDown();
        hostThread.join();
        assertTrue(host.windows().isEmpty());
        assertEquals(List.of(new URL(host.codeBase, "/closew.html")), host.shown);
        host.close();

        // After a finished download the same button reads Close all and must hide every graph
        // window and legend.
        MultiGraph mg = start();
        List<GraphApplet> windows = host.windows();
        mg.abort.doClick();
        for (GraphApplet g : windows) assertFalse(g.isVisible() || g.legendaWin.isVisible());
        assertTrue(host.windows().isEmpty());
        assertEquals(List.of(new URL(host.codeBase, "/closew.html")), host.shown);
    }

    @Test
    public void oneStackedSyncedWindowPerSubGraph() throws Exception {
        // DATETYPE=us gives the time first and the date as month/day/year, as the createMyDate
        // check below shows.
        MultiGraph mg = start("DATETYPE=us");
        List<GraphApplet> w = host.windows();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        String[] titles = {"001 Cold room Cold room temperatures", "002 Freezer Freezer temperatures",
                           "001 Cold room Cold room outputs"};
        assertEquals(3, w.size());
        for (int i = 0; i < 3; i++) {
            GraphApplet g = w.get(i);
            assertEquals(titles[i] + " - Sync ON", g.getTitle());
            // The windows split the screen height into thirds at full width, stacked top to bottom
            // in g order; integer division drops any remainder pixels.
            assertEquals(new Rectangle(0, i * (screen.height / 3), screen.width, screen.height / 3), g.getBounds());
            assertTrue(g.isSynced);
        }
        assertTrue(w.get(0).cross.getState());
        assertEquals("00:00:00 11/16/2026", w.get(0).createMyDate(w.get(0).dati_x[0][0]));
        /* stop and no-link periods of the cold room, the freezer off: shaded under the lines */
        assertTrue(count(render(w.get(0)), 0xFFCCCC) > 0);
        assertTrue(count(render(w.get(0)), 0xEAEAEA) > 0);
        assertTrue(count(render(w.get(1)), 0xCCFFCC) > 0);
        /* digital steps between the OFF and ON levels of each series */
        assertEquals(0f, w.get(2).dati_y[0][3], 0f);
        assertEquals(1f, w.get(2).dati_y[0][0], 0f);
        assertEquals(3f, w.get(2).dati_y[1][72], 0f);
        assertTrue(count(render(w.get(2)), 0x008000) > 0);
        assertTrue(count(render(w.get(2)), 0xFF8000) > 0);
    }

    static BufferedImage render(GraphApplet g) throws Exception {
        // The image takes the plot panel's current size; painting runs on the event queue and is
        // waited for, so the image is complete when returned.
        BufferedImage img = new BufferedImage(g.thisGraph.getWidth(), g.thisGraph.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> g.thisGraph.paint(img.getGraphics()));
        return img;
    }

    static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            // Alpha is masked off and only an exact RGB match counts, so blended or anti-aliased
            // shades are not included.
            for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        }
        return n;
    }

    @Test
    public void hostStopClosesEveryWindow() throws Exception {
        MultiGraph mg = start();
        List<GraphApplet> windows = host.windows();
        // stop is called directly, the way the host ends the applet, without touching the abort
        // button.
        mg.stop();
        for (GraphApplet g : windows) assertFalse(g.isVisible() || g.legendaWin.isVisible());
    }
}
