/*
 * Runs the applet inside a plain AWT Frame, with this object serving as both its stub and its
 * context, so parameters and the codebase come from here and showDocument calls are recorded here.
 * The constructor reads the param tags from stubs/multigraph.jnlp and overlays the caller's
 * changes. It also points the codebase at a local logger process, which startServer launches once
 * per JVM and shares through the static port. start() runs init and start, joins the DataLoader
 * threads and drains the event queue, so tests see the finished download. The static helpers send
 * mouse events, press buttons and search window trees for labels or buttons by their text.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * The host's part for the tests: the page's parameters (stubs/multigraph.jnlp), a codebase on the
 * stand-in logger started as the README starts it, and a Frame holding the applet.
 */
public class AppletHost implements AppletStub, AppletContext {
    /**
     * Zero until the first startServer call; after that every host in the JVM reuses the same
     * server process and port.
     */
    static int port;

    final Map<String, String> params = new HashMap<>();
    /**
     * Holds every URL passed to either showDocument form, in call order; it is synchronized so
     * other threads can add to it while a test reads it.
     */
    final List<URL> shown = Collections.synchronizedList(new ArrayList<>());
    final MultiGraph applet = new MultiGraph();
    final Frame frame = new Frame();
    URL codeBase;

    /** The page's parameters, changed by "name=value" pairs, against the running stand-in. */
    AppletHost(String... changes) throws Exception {
        startServer();
        // Matches only self-closing param tags with name before value; the value may be empty, the
        // name may not.
        Matcher m = Pattern.compile("<param name=\"([^\"]+)\" value=\"([^\"]*)\"/>")
            .matcher(Files.readString(Path.of("stubs", "multigraph.jnlp")));
        while (m.find()) params.put(m.group(1), m.group(2));
        // Each change splits at its first '=', so a value may itself contain '='; later changes
        // override earlier ones and the file's values, and a change with no '=' throws
        // StringIndexOutOfBoundsException.
        for (String c : changes) params.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        codeBase = new URL("http://localhost:" + port + "/");
    }

    /**
     * Synchronized together with the port check, so hosts built on several threads start a single
     * server.
     */
    static synchronized void startServer() throws Exception {
        if (port != 0) return;
        // Binding port 0 lets the system pick a free port; the socket closes straight away so the
        // child process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                            "stubs/LoggerServer.java", "" + port).inheritIO().start();
        // The hook kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 600 times at 100 ms, about a minute; each connection is opened only to prove
        // the port is listening and is closed at once.
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in logger did not start");
    }

    /** init() then start(), as the host calls them, and waits for the download and its windows. */
    MultiGraph start() throws Exception {
        // The stub is set before init so the applet's stub and context calls reach this host.
        applet.setStub(this);
        frame.add(applet);
        frame.setBounds(0, 0, 400, 150);
        frame.setVisible(true);
        applet.init();
        applet.start();
        // Joins every DataLoader thread alive at the moment of the scan, so start returns after
        // those downloads end.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof DataLoader) t.join();
        }
        flush();
        return applet;
    }

    /** Lets the event queue deliver what is pending: repaints and the commands written to comm. */
    static void flush() throws Exception {
        // Three empty invokeAndWait rounds also let events posted by earlier events run, such as a
        // repaint queued from a command handler; a single round drains only what was queued before
        // it.
        for (int i = 0; i < 3; i++) EventQueue.invokeAndWait(() -> { });
    }

    void close() {
        applet.stop();
        frame.dispose();
        // Disposes every window the JVM knows, including dialogs and graph windows the applet
        // opened, so the next test starts with none.
        for (Window w : Window.getWindows()) w.dispose();
    }

    List<GraphApplet> windows() {
        List<GraphApplet> list = new ArrayList<>();
        // Skips null slots of the applet's g array, so an empty list means no graph window is
        // left.
        for (GraphApplet g : applet.g) if (g != null) list.add(g);
        return list;
    }

    /** A mouse event on the plot, as the user's button or move makes it. */
    static void mouse(GraphApplet g, int id, int x, int y, int modifiers) throws Exception {
        g.justGotFocus = false;
        // Only BUTTON3_MASK alone reports button 3; any other modifiers, including BUTTON1_MASK
        // with CTRL_MASK or 0 for a move, report button 1, and the click count is always 1.
        g.thisGraph.dispatchEvent(new MouseEvent(g.thisGraph, id, System.currentTimeMillis(), modifiers,
                                                 x, y, 1, false, modifiers == MouseEvent.BUTTON3_MASK ? 3 : 1));
        flush();
    }

    /** Clicks a menu item or a dialog button, on the event queue; modal dialogs leave it waiting there. */
    static void press(AbstractButton b) throws Exception {
        // invokeLater rather than a direct call: a modal dialog opened by the click blocks doClick
        // inside the event queue, and the test thread must stay free to find and press that
        // dialog's buttons.
        EventQueue.invokeLater(b::doClick);
        flush();
    }

    /** The showing window whose components hold a text, waited for, since modal dialogs open late. */
    static Window showing(String text) throws Exception {
        // Up to 100 tries at 50 ms, about five seconds.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, c -> text.equals(text(c))) != null) return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window shows " + text);
    }

    /**
     * Returns null for any other component type, so a predicate that compares text never matches
     * those components.
     */
    static String text(Component c) {
        return c instanceof JLabel ? ((JLabel) c).getText()
            : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Predicate<Component> p) {
        for (Component c : root.getComponents()) {
            if (p.test(c)) return (T) c;
            if (c instanceof Container) {
                T t = find((Container) c, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        return find(root, c -> c instanceof AbstractButton && text.equals(text(c)));
    }

    /**
     * The document base equals the codebase, the media and stream lookups return nothing, and
     * showDocument only records its URL.
     */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { shown.add(url); }
    public void showDocument(URL url, String target) { shown.add(url); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
