/*
 * Tests saving, loading and printing a graph window through the real file and print dialogs.
 * Before each test a host opens with page margins XPAGEDIM 10 and YPAGEDIM 20; g and other are the
 * first two graph windows, and After closes everything. choose presses a menu item, waits for the
 * AWT FileDialog it opens, fills in the directory and name and hides it, which hands the chosen
 * file back to the code that showed the dialog. Saved files go to a JUnit temporary folder, while
 * the print test looks for a fresh PDF in the PDF folder of the user's home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Save, load and print from a graph window, through their system dialogs: jobs 20 to 22. */
public class FilesTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    AppletHost host;
    GraphApplet g, other;

    @Before
    public void open() throws Exception {
        host = new AppletHost("XPAGEDIM=10", "YPAGEDIM=20");
        MultiGraph mg = host.start();
        g = mg.g[0];
        other = mg.g[1];
    }

    @After
    public void close() {
        host.close();
    }

    /** Picks a file in the file dialog that the menu item opens. */
    void choose(javax.swing.JMenuItem item, File file) throws Exception {
        // press posts the click with invokeLater, so the modal dialog blocks the event queue
        // rather than this thread.
        AppletHost.press(item);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof FileDialog && w.isShowing()) {
                    FileDialog d = (FileDialog) w;
                    // setVisible(false) on the event queue ends the modal show, and the code that
                    // opened the dialog then reads the directory and file just set.
                    EventQueue.invokeAndWait(() -> {
                        d.setDirectory(file.getParent());
                        d.setFile(file.getName());
                        d.setVisible(false);
                    });
                    // Lets the save or load that follows the dialog finish before the test reads
                    // any results.
                    AppletHost.flush();
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no file dialog");
    }

    @Test
    public void saveWritesTheV11Layout() throws Exception {
        File file = new File(dir.getRoot(), "plot.txt");
        choose(g.saveJMenu, file);
        List<String> lines = Files.readAllLines(file.toPath());
        // The header line ends with the version tag; the next 12 lines are the time zone, the
        // record count, the series count, the current view, a false flag and the data extremes.
        assertTrue(lines.get(0).endsWith(" GRAPH DATA FILE V1.1"));
        assertEquals(List.of("GMT+01:00", "288", "2", "" + g.disp_start_x, "" + g.disp_end_x, "" + g.disp_start_y,
                             "" + g.disp_end_y, "false", "" + g.min_x, "" + g.max_x, "" + g.min_y, "" + g.max_y),
                     lines.subList(1, 13));
        // Each series then gives its name and its colour as an RGB int, followed by three lines
        // per record: a leading line, 0 here, then the time and the value.
        assertEquals(List.of("Room probe (\u00b0C)", "" + g.dati_color[0].getRGB(), "0", "" + g.dati_x[0][0],
                             "" + g.dati_y[0][0]), lines.subList(13, 18));
        // 13 header lines plus, for each of the 2 series, 2 lines and 3 per record: 13 + 2 × 866 =
        // 1745.
        assertEquals(13 + 2 * (2 + 3 * 288), lines.size());
    }

    @Test
    public void loadReadsV11AndV10FilesWithANewLegendOrShowsTheFileError() throws Exception {
        File v11 = new File(dir.getRoot(), "v11.txt");
        choose(g.saveJMenu, v11);
        List<String> lines = Files.readAllLines(v11.toPath());
        /* a file cut short, or with more series than a window holds: the file error, and the plot stays */
        float[] freezer = other.dati_y[0].clone();
        List<String> eleven = new ArrayList<>(lines);
        // Index 3 holds the series count; 11 is more series than a window holds.
        eleven.set(3, "11");
        File bad = new File(dir.getRoot(), "bad.txt");
        // The first bad file stops 100 lines into the second series: 13 header lines, 866 for the
        // first series, then 100.
        for (List<String> content : List.of(lines.subList(0, 13 + 866 + 100), eleven)) {
            Files.write(bad.toPath(), content);
            choose(other.loadJMenu, bad);
            assertTrue(other.errorIO.isShowing());
            AppletHost.press(other.cancelIOE);
            assertEquals(2, other.valuesDisplayed);
            assertArrayEquals(freezer, other.dati_y[0], 0f);
            // Painting after a failed load must not throw.
            DownloadTest.render(other);
        }
        StringBuilder v10 = new StringBuilder(lines.get(0).replace("V1.1", "V1.0") + "\n");
        for (int i = 1; i < lines.size(); i++) {
            // Gives a line's place within its series' 866-line block after the name and colour
            // lines: point is negative for those two lines, and each multiple of 3 is a record's
            // leading line, which V1.0 drops. Example: i = 15 gives 2 − 0 − 2 = 0 and is dropped,
            // i = 16 gives 1 and is kept, and i = 879 gives −2, the second series' name.
            int point = i - 13 - (i - 13) / 866 * 866 - 2;
            if (i < 13 || point < 0 || point % 3 != 0) v10.append(lines.get(i)).append("\n");
        }
        Files.writeString(dir.getRoot().toPath().resolve("v10.txt"), v10);
        for (String name : new String[] {"v11.txt", "v10.txt"}) {
            // Hidden first, so the showing check proves that the load reopens the legend.
            other.legendaWin.setVisible(false);
            choose(other.loadJMenu, new File(dir.getRoot(), name));
            assertEquals(name + " - Sync ON", other.getTitle());
            assertEquals(name, other.legendaWin.getTitle());
            assertTrue(other.legendaWin.isShowing());
            assertEquals(g.pnt_read, other.pnt_read);
            assertArrayEquals(g.dati_y[1], other.dati_y[1], 0f);
            // The legend label for the loaded file must carry the series colour both as saved from
            // g and as set in other.
            JLabel room = AppletHost.find(other.legendaWin, c -> "Room probe (\u00b0C)".equals(AppletHost.text(c)));
            assertEquals(g.dati_color[0], room.getForeground());
            assertEquals(other.dati_color[0], room.getForeground());
        }
        // A file without the header gives the I/O error dialog, and Cancel must close it.
        Files.writeString(v11.toPath(), "not a graph file\n");
        choose(other.loadJMenu, v11);
        assertTrue(other.errorIO.isShowing());
        AppletHost.press(other.cancelIOE);
        assertTrue(!other.errorIO.isShowing());
    }

    @Test
    public void printWritesThePlotWithHeaderAndLegendWithinThePageMargins() throws Exception {
        // Expects a PDF printer that writes into the PDF folder of the user's home; only a
        // non-empty file modified no earlier than a second before the print counts.
        File pdfs = new File(System.getProperty("user.home"), "PDF");
        long before = System.currentTimeMillis();
        AppletHost.press(g.printJMenu);
        AppletHost.press(AppletHost.button(AppletHost.showing("Print"), "Print"));
        File pdf = null;
        // Up to 300 polls at 100 ms; when several files match, the last one listed wins.
        for (int i = 0; i < 300 && pdf == null; i++, Thread.sleep(100)) {
            for (File f : pdfs.exists() ? pdfs.listFiles() : new File[0]) {
                if (f.lastModified() >= before - 1000 && f.length() > 0) pdf = f;
            }
        }
        // Waits one more second after a non-empty file first appears, before converting it.
        Thread.sleep(1000);
        /* the page at 72 dpi, one pixel a point: XPAGEDIM 10 and YPAGEDIM 20 put the time axis' left
           end at 10 + 29 points and the plot's top at 42 + 84 */
        new ProcessBuilder("pdftoppm", "-r", "72", "-png", "-singlefile", pdf.getPath(), dir.getRoot() + "/page")
            .start().waitFor();
        java.awt.image.BufferedImage page = javax.imageio.ImageIO.read(new File(dir.getRoot(), "page.png"));
        // Column 44 lies 6 points right of 38, just inside the time axis' left end at 39, and must
        // be dark both low on the page and at row 130; column 16 and row 120 lie outside the plot
        // and must stay light.
        assertTrue(dark(page, 38 + 6, 400) && dark(page, 38 + 6, 130));
        assertTrue(!dark(page, 10 + 6, 400) && !dark(page, 38 + 6, 120));
        int header = 0, legend = 0;
        for (int x = 100; x < 300; x++) {
            for (int y = 100; y < 118; y++) if (dark(page, x, y)) header++;
        }
        // Legend pixels are counted by a mid-light blue channel, 171 to 209, along row 120.
        for (int x = 400; x < 550; x++) if ((page.getRGB(x, 120) & 0xFF) < 210 && (page.getRGB(x, 120) & 0xFF) > 170) legend++;
        assertTrue(header > 100 && legend > 100);
    }

    static boolean dark(java.awt.image.BufferedImage img, int x, int y) {
        // Dark means blue and green both below 100; red is not read, so a dark red also counts.
        return (img.getRGB(x, y) & 0xFF) < 100 && (img.getRGB(x, y) >> 8 & 0xFF) < 100;
    }
}
