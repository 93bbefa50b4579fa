/*
 * Applet that sets up a status panel, fetches the interface texts from the server, and starts a
 * DataLoader thread that fills the array g with graphs. Afterwards it acts as the hub between
 * those graphs. Commands are written into the hidden text area comm, which is handed to each graph
 * at init, with extra data in the shared commObject; textValueChanged relays each command to the
 * synced graphs or to the other graphs. Buttons in the status panel and in two modal dialogs set
 * exit_premature or leave the page through closew.html. start checks that flag before creating the
 * loader, and the loader checks it while reading.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class MultiGraph extends Applet implements TextListener, ActionListener {
    private final int MAX_VALUES    = 80;
    private final int MAX_DATA      = 36000; /* XXX 5*60*24*5 */
    private final int MAX_DISP      = 25;
    /**
     * Filled by DataLoader; the relay, destroy and abort code only visit slots 0 to 4.
     */
    GraphApplet[] g = new GraphApplet[MAX_DISP];
    /**
     * Number of graph rows: the loader increments it once per graph row, and each 'C' command
     * decrements it until the page is closed at zero.
     */
    int   graph_ysize = 0;
    /* hidden text area used to pass commands between the graphs */
    TextArea comm = new TextArea();

    /**
     * Data shared by all graphs alongside a command in comm: x extremes as long values, y extremes
     * as floats, the mouse position and its time, the crosshair state and the id of the graph that
     * sent the command.
     */
    public class commObject {
        long dsx, dex;
        float dsy, dey;
        int mouse_x;
        int mouse_y;
        long mouse_x_time;
        boolean isCross;
        int my_id;
        boolean not_first = true;
    }
    commObject cObj = new commObject();
    JLabel state;
    JButton abort;
    /**
     * Set to 1 by an abort button; start and the loader's reading loop stop when they see it.
     */
    int exit_premature = 0;
    int param_lang = 0;
    private JDialog warnVersion;
    private JButton warnJButton;
    private JButton warnAbort;
    public void init() {;}
    /**
     * Candidate hosts files, tried in this order by start.
     */
    private static final String[] winHosts = {
        "C:\\WINDOWS\\system32\\drivers\\etc\\hosts",
        "C:\\WINNT\\system32\\drivers\\etc\\hosts",
        "C:\\WINDOWS\\hosts"
    };

    public static final int MAX_LANG_STRINGS = 100;
    /**
     * Filled in response order from getlang.cgi. Indices follow the order of the keys sent after
     * "applet-graph": 2 is CONTINUE-BUT, 3 is ABORT-BUT, 12 is WARNING and 42 is JVMPERMISS.
     */
    public String[] langStrings = new String[MAX_LANG_STRINGS];
    JLabel progress = new JLabel("0    /    0", JLabel.CENTER);
    public String sysname = "";
    public String sysdesc = "";
    public int x_page_ratio = 0;
    public int y_page_ratio = 0;
    public MultiGraph mySelf;
    private JDialog waitWindow;
    private int screenX = 800;
    private int screenY = 600;
    private GridLayout gr_lo_0_1    = new GridLayout(0,1);
    private Color blu_chiaro        = new Color(0x6593B1);
    /**
     * ":port" when the code base has an explicit port, otherwise empty; it is inserted into every
     * server URL.
     */
    public String strPort = "";
    

    public void start() {
        /*
         * RESP LANG for applet
         */
        String LANGSTR = "en";
        if (getParameter("LANGSTR") != null) {
            LANGSTR = getParameter("LANGSTR");
        }
        /* porta */
        int port = this.getCodeBase().getPort();
        
        // getPort returns -1 for a URL without a port, so the default port is then left out of the
        // URLs.
        if (port > 0) {
          strPort = ":"+port;          
        }
        try {
            URL myurl = new URL("http://" +
                                this.getCodeBase().getHost() +
                                strPort +
                                "/cgi-bin/getlang.cgi"
                                );
            URLConnection urlConn = myurl.openConnection();
            urlConn.setDoOutput(true);
            PrintWriter pout =
                new PrintWriter(urlConn.getOutputStream());
            
            // One POST line: the language code, the section name, then the wanted keys, all
            // separated by '|'.
            pout.println("LANGTEXT="
                         + LANGSTR 
                         + "|applet-graph"
                         + "|OLDJVMVER1"
                         + "|OLDJVMVER2"
                         + "|CONTINUE-BUT"
                         + "|ABORT-BUT"
                         + "|GRAPHLOADED"
                         + "|RECNRLOADED"
                         + "|CLOSEALL"
                         + "|RECNRSMALL"
                         + "|NETWORKERR"
                         + "|ERRRETRY"
                         + "|EXITSTR"
                         + "|DOWNLOADING"
                         + "|WARNING"
                         + "|CALCRECNR"
                         + "|DOWNDEVICE"
                         + "|MENU-TOOLS"
                         + "|MENU-SCALE"
                         + "|MENU-SYNC"
                         + "|MENU-GRID"
                         + "|MENU-RESETSIZE"
                         + "|MENU-MANUALSIZE"
                         + "|MENU-LEGENDA"
                         + "|MENU-PRINT"
                         + "|MENU-SAVE"
                         + "|MENU-LOAD"
                         + "|SETGSIZE"
                         + "|MINX"
                         + "|MAXX"
                         + "|MINY"
                         + "|MAXY"
                         + "|CANCELBUT"
                         + "|INVALIDINT"
                         + "|FILEOP"
                         + "|FILEERR"
                         + "|HELP"
                         + "|BACKGROUND"
                         + "|DEVOFF"
                         + "|DEVNOL"
                         + "|DEVSTOP"
                         + "|CLOSE"
                         + "|MINX-US"
                         + "|MAXX-US"
                         + "|JVMPERMISS"
                         + "|CROSS"
                         + "|VALAVGMENU"
                         + "|DISABLEAVG"
                         + "|AVGPARAM"
                         + "|AVGCALCTIME"
                         + "|AVGCALCTYPE"
                         + "|AVGSELALL"
                         + "|AVGDESALL"
                         + "|AVGCALC"
                         + "|AVGCLOSE"
                         + "|AVGSQUARE"
                         + "|AVGLINE"
                         + "|AVGAREA"
                         + "|COLNONE"
                         + "|COLBLUE"
                         + "|COLYELLOW"
                         + "|COLRED"
                         + "|COLPINK"
                         + "|COLGREEN"
                         + "|COLORANGE"
                         + "|COLMAGENTA"
                         + "|COLCYAN"
                         + "|SEPERROR"
                         + "|SERERRORMSG" 
                         + "|MENU_SEPA" 
                         + "|MENU_SEPAOFF" 
                         + "|MEASSEPAWIN"
                         + "|SEPAWLABEL"
                         + "|SEPA_HB"
                         + "|SEPA_LB"
                         + "|SEPAWCOLLAB"
                         + "|SEPA_UPCOL"
                         + "|SEPA_MIDCOL"
                         + "|SEPA_LOWCOL"
                         + "|SEPA_APPLY"
                         + "|"
                );
            // FLUSH AND CLOSE WR
            pout.close();
            /*
             * LETTURA LINGUA
             */
            Charset cset = Charset.forName("UTF-8");
            InputStreamReader ir =
                new InputStreamReader(urlConn.getInputStream(),cset);
            BufferedReader urlstr = 
                new BufferedReader(ir);
            int jx = 0;
            String tmp_line;
            // Each response line takes the next slot. A response longer than MAX_LANG_STRINGS
            // lines throws an exception, and the catch below only logs it, keeping the lines
            // already stored.
            while (( tmp_line = urlstr.readLine()) != null) {
                langStrings[jx++] = tmp_line;
            }
            urlstr.close();
        } catch (Exception e) {
            System.err.println(e);
        }
        /* prendiamo la dimensione del monitor */
        Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
        screenX = ds.width;
        screenY = ds.height;
        
        /* prova caricamento preliminare */
        try {
            // Probes local file access. If reading the path throws, the applet lacks permission,
            // shows the JVMPERMISS text and stops before building anything.
            File   f  = new File(".");
            String fn = f.getAbsolutePath();
            fn=fn.substring(0,(fn.length()-1));
        } catch(Exception e) {
            // UNLOADABLE !
            waitWindow = new JDialog(new JFrame(),
                                     langStrings[12],
                                     true);
            waitWindow.getContentPane().setBackground(blu_chiaro);
            waitWindow.getContentPane().setForeground(Color.black);
            waitWindow.setBounds(screenX/2-300,screenY/2-65,600,130);
            waitWindow.getContentPane().setLayout(gr_lo_0_1);
            waitWindow.add(new JLabel(langStrings[42],
                                      JLabel.CENTER));
            
            Panel p = new Panel();
            
            JButton but = new JButton(
                langStrings[2]);
            but.setActionCommand("evmw");
            but.addActionListener(this);
            p.add(but);
            
            waitWindow.add(p);
            // The dialog is modal, so this call returns only after the "evmw" button hides it.
            waitWindow.setVisible(true);
            
            return;
        }
        /* continuiamo con il programma */
        progress.setOpaque(false);
        mySelf = this;
        String lang;
        if ((lang = getParameter("LANG")) != null) {
            // Numeric language index for the graphs, 0 when LANG is absent.
            param_lang = Integer.valueOf(lang).intValue();
        } else {
            param_lang = 0;
        }

        if (getParameter("XPAGEDIM") != null) {
            try {
                // A page ratio that is not a number is logged and left at 0.
                x_page_ratio = Integer.parseInt(getParameter("XPAGEDIM"));
            } catch(Exception e) {
                System.err.println("XPR: "+e);
                x_page_ratio = 0;
            }
        }
        if (getParameter("YPAGEDIM") != null) {
            try {
                y_page_ratio = Integer.parseInt(getParameter("YPAGEDIM"));
            } catch(Exception e) {
                System.err.println("YPR: "+e);
                y_page_ratio = 0;
            }
        }

        if (getParameter("SYSNAME") != null) {
            sysname = getParameter("SYSNAME");
        }
        if (getParameter("SYSDESC") != null) {
            sysdesc = getParameter("SYSDESC");
        }
        
        warnJButton = new JButton(langStrings[2]);
        warnAbort = new JButton(langStrings[3]);
        
        // The status panel holds three stacked rows, state, progress and abort, stretched over the
        // whole applet by the constraints below.
        abort = new JButton(langStrings[3]);
        state = new JLabel(langStrings[11],
                           JLabel.CENTER);
        state.setOpaque(false);
        this.setBackground(blu_chiaro);
        this.setLayout(new GridBagLayout());
        
        Panel p = new Panel();
        p.setLayout(new GridLayout(3,1));
        p.add(state);

        p.add(progress);

        abort.setBackground(new Color(0xD6D6D6));
        abort.setActionCommand("abort");
        abort.addActionListener(this);
        p.add(abort);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        this.add(p,gbc);
        
        /* ROBA PER WINDOWS HOST */
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            /*
             * Windows hosts convenience 
             */
            boolean needAdd = true;
            // On Windows, each candidate hosts file is read. If any line already contains the
            // code-base host, nothing is written; otherwise the line
            // "host<TAB><TAB>xweb-server.host" is appended to the first readable file. A file that
            // cannot be read or written is skipped.
            String host = getCodeBase().getHost();
            String temp = host+"\t\t"+"xweb-server."+host+"\r\n";
            for(int cI=0; cI<3 && needAdd == true; cI++) {
                try {
                    FileReader fr = new FileReader(winHosts[cI]);
                    BufferedReader br = new BufferedReader(fr);
                    String lastLine = null;
                    /* CONTROLLO ESISTENZA */
                    while ((lastLine = br.readLine()) != null) {
                        if (lastLine.indexOf(host) != -1) {
                            needAdd = false;
                        }
                    }
                    br.close();
                    fr.close();
                    if (needAdd) {
                        FileWriter fw = new FileWriter(winHosts[cI],true);
                        fw.write(temp,0,temp.length());
                        fw.close();
                        /* ADD ADDED */
                        needAdd = false;
                    }
                } catch (Exception e) {
                    // NOT FOR ME
                }
            }
            // When no candidate could be handled, the entry is appended to the last path, and a
            // failure there is ignored.
            if (needAdd) {
                try {
                    FileWriter fw2 = new FileWriter(winHosts[2],true);
                    fw2.write(temp,0,temp.length());
                    fw2.close();
                } catch (Exception el) {
                    // CANNOT ADD !
                }
            }
        }
        /* windows warning dialog */
        warnVersion = new JDialog(new Frame(),
                                  langStrings[12],true);
        /*
         * WINDOWS AND JAVA <1.1.4 HANDLING !!
         */
        if (System.getProperty("java.vendor").equals("Microsoft Corp.") &&
            System.getProperty("java.version").compareTo("1.1.4") < 0) {
            // The version dialog appears only for one JVM vendor with a version string that sorts
            // below "1.1.4". It is modal: "cont" just hides it, while "abort" also sets
            // exit_premature.
            warnVersion.setBackground(blu_chiaro);
            warnVersion.setBounds(ds.width/2-175,
                                  ds.height/2-75,350,150);
            warnVersion.setLayout(new GridLayout(3,1));
            warnVersion.add(new JLabel(langStrings[0],
                                       JLabel.CENTER));
            warnVersion.add(new JLabel(langStrings[1],
                                       JLabel.CENTER));
            
            Panel gtp = new Panel();
            
            /* AGGIUNGE IL BOTTONE */
            warnJButton.setActionCommand("cont");
            warnJButton.addActionListener(this);
            
            warnAbort.setActionCommand("abort");
            warnAbort.addActionListener(this);
            
            gtp.add(warnJButton);
            gtp.add(warnAbort);
            
            warnVersion.add(gtp);
            warnVersion.setVisible(true);
        }
        
        // Checked after the modal dialog returns, so an abort there prevents the loader from
        // starting.
        if (exit_premature == 1) {
            return;
        }
        
        // comm must be listening before the loader creates graphs that write into it; it stays
        // hidden.
        comm.addTextListener(this);
        this.add(comm);
        comm.setVisible(false);
        
        DataLoader loader = new DataLoader(this, ds);
        loader.start();
    }
    
    /**
     * Dispatches on the first character of comm's text; the empty-text check absorbs the event
     * that the clearing at the end can raise.
     */
    public void textValueChanged(TextEvent ev) {
        if (comm.getText().length() == 0) return;
        if (comm.getText().charAt(0) == 'i') {
            // Zoom commands carry one digit at positions 1 and 3: "i1 2" gives x 1 and y 2.
            int x = Integer.parseInt(comm.getText().substring(1,2));
            int y = Integer.parseInt(comm.getText().substring(3,4));
            for(int i=0;i<5;i++) {
                if (g[i] != null && g[i].isSynced) {
                    g[i].zoomin(x,y);
                }
            }
        }
        if (comm.getText().charAt(0) == 'o') {
            int x = Integer.parseInt(comm.getText().substring(1,2));
            int y = Integer.parseInt(comm.getText().substring(3,4));
            for(int i=0;i<5;i++) {
                if (g[i] != null && g[i].isSynced) {
                    g[i].zoomout(x,y);
                }
            }
        }
        if (comm.getText().charAt(0) == 'l') {
            for(int i=0;i<5;i++) {
                if (g[i] != null && g[i].isSynced) {
                    g[i].sl();
                }
            }
        }
        if (comm.getText().charAt(0) == 'r') {
            for(int i=0;i<5;i++) {
                if (g[i] != null && g[i].isSynced) {
                    g[i].sr();
                }
            }
        }
        if (comm.getText().charAt(0) == 's') {
            long dsx = cObj.dsx;
            long dex = cObj.dex;
            float dsy = cObj.dsy;
            float dey = cObj.dey;
            for(int i=0;i<5;i++) {
                if (g[i] != null && g[i].isSynced) {
                    g[i].setExtremes(dsx,dex,dsy,dey);
                }
            }
        }
        if (comm.getText().charAt(0) == 'x') {
            // Format "x <tmin> <tmax>": for "x 100 250" the space after position 2 is at 5, so
            // tmin is 100 and tmax 250. The y extremes are passed as 0.
            int space = comm.getText().indexOf(' ',2);
            long tmin = Long.parseLong(comm.getText().substring(2,space));
            long tmax = Long.parseLong(comm.getText().substring(space+1));
            for(int i=0;i<5;i++) {
                if (g[i] != null && g[i].isSynced) {
                    g[i].setExtremes(tmin,tmax,0f,0f);
                }
            }
        }
        if (comm.getText().charAt(0) == 'k') { /* mouse check */
            for(int i=0;i<5;i++) {
                // Mouse position and time are copied to every graph except the sender, identified
                // by cObj.my_id; mousePosY is set to -1.
                if (g[i] != null && g[i].my_index != cObj.my_id) {  /* not me */
                    g[i].mousePosX = cObj.mouse_x;
                    g[i].mousePosY = -1;
                    g[i].act_mouse_x = cObj.mouse_x_time;
                    g[i].mustBeRepaintedAll = true;
                    g[i].repaint();
                }
            }
        }
        if (comm.getText().charAt(0) == 'a') {
            // not_first stays false while the crosshair state is copied to the other graphs, and
            // becomes true again afterwards.
            cObj.not_first = false;
            for(int i=0;i<5;i++) {
                if (g[i] != null && g[i].my_index != cObj.my_id) {  /* not me */
                    g[i].cross.setState(cObj.isCross);
                    g[i].mousePosX = cObj.mouse_x;
                    g[i].mousePosY = -1;
                    g[i].mustBeRepaintedAll = true;
                    g[i].repaint();
                }
            }
            cObj.not_first = true;
        }
        if (comm.getText().charAt(0) == 'C') {  /* closing app */
            // Each closing graph lowers the row count; when the last one closes, the browser is
            // sent to the close page.
            graph_ysize--;
            if (graph_ysize == 0) {
                /*
                 * CLOSE HTML
                 */
                try {
                    URL closePage=new URL(
                        "http://" + this.getCodeBase().getHost()
                        + strPort + "/closew.html");
                    this.getAppletContext().showDocument(closePage);
                } catch (Exception e) {
                    ;
                }
            }
        }
        // Clearing the text lets an identical command text arrive again.
        comm.setText("");  /* so that the same command may come again */
    }
    
    public void stop() {
        // Leaving the page closes every graph, just as destroy does.
        destroy();
    }
    
    public void destroy() {
        for(int i=0;i<5;i++) {
            if (g[i] != null) {
                g[i].exitApp();
                g[i] = null;
            }
        }
    }
    
    public void actionPerformed(ActionEvent ev) {
        // Used by the permission dialog's button: it hides the dialog and sends the browser to the
        // close page.
        if (ev.getActionCommand() == "evmw") {
            waitWindow.setVisible(false);
            /*
             * CLOSE HTML
             */
            try {
                URL closePage=new URL(
                    "http://" + this.getCodeBase().getHost() +
                    strPort + "/closew.html");
                this.getAppletContext().showDocument(closePage);
            } catch (Exception e) {
                ;
            }
            waitWindow = null;
            return;
        }
        if (ev.getActionCommand() == "abort") {
            // Stops the loader and prevents start from creating one, closes the first five graphs,
            // drops the references between them and this applet, and leaves the page.
            exit_premature = 1;  /* SBRIGATI */
            warnVersion.setVisible(false);
            for(int i=0;i<5;i++) {
                if (g[i] != null) {
                    g[i].exitApp();
                    g[i].multiRef = null;
                    g[i] = null;
                }
            }
            mySelf = null;
            /*
             * CHiUDO FINESTRA HTML
             */
            try {
                URL closePage=new URL(
                    "http://" + this.getCodeBase().getHost() +
                    strPort + "/closew.html");
                this.getAppletContext().showDocument(closePage);
            } catch (Exception e) {
                ;
            }
        }
        if (ev.getActionCommand() == "cont") {
            // Continue only hides the version dialog, letting start go on.
            warnVersion.setVisible(false);
        }
    }

    public String getAppletInfo() {
        return("MultiGraph applet\n"+
               "by Jane Roe 2003/2004\n"+
               "for Example Controls\n");
    }
}
