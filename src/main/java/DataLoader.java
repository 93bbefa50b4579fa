/*
 * Runs as a background thread that handles each configured device in turn. For each device it
 * reads applet parameters describing its analog and digital values, then downloads that device's
 * log lines from the server using one of three request styles chosen by the Xweb parameter. It
 * then builds one GraphApplet per used sub-graph number and stacks them vertically on the owning
 * applet. The per-value arrays are filled device after device, so each device's values occupy a
 * contiguous slice and dispSts/dispStd record the owning device of every slot. Progress and errors
 * go to the owner's labels, and the owner's exit_premature flag ends the thread early.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.TimeZone;

class DataLoader extends Thread {
    /**
     * Capacity of every per-value array; it is shared by all devices together, since the analog
     * values of all devices are packed into one array and the digital values into another.
     */
    private static final int MAX_VALUES = 80;
    /**
     * Cap on log lines per device: the loading loop accepts 20 more than this, and the builtin
     * request sends the number to the server.
     */
    private static final int MAX_DATA   = 36000;
    /**
     * Number of device slots; devices counted by DISPNR beyond this are not read.
     */
    private static final int MAX_DISP   = 25;
    private final Dimension screenSize;
    private final MultiGraph owner;

    DataLoader(MultiGraph ref,
               Dimension ds) {
        owner = ref;
        screenSize = ds;
    }
    
    public void run() {
        // Row y keeps the raw response lines of device y; the 20 spare slots match the loading
        // loop's limit of MAX_DATA+20.
        String [][] logLines = new String[MAX_DISP][MAX_DATA+20];
        int eff_load = 0;
        /* record letti per ogni dispositivo */
        int [] nrrec = new int[MAX_DISP];
        String [] sds = new String[MAX_DISP];
        /* DISPOSITIVO ANALOGICO */
        /* number of colors / value for each display */
        int [] dcolId = new int[MAX_VALUES];
        // Position of each analog value within its own device, restarting at 0 for every device;
        // it is passed to the analog graphs.
        int [] dcolOId = new int[MAX_VALUES];
        String [] dscLabels = new String[MAX_VALUES];
        String [] dcolUMs = new String[MAX_VALUES];
        /* sub-graph number for each of the value */
        int [] dsGs = new int[MAX_VALUES];
        /* display owner */
        int [] dispSts = new int[MAX_VALUES];
        /* colori analogici */
        Color [] dcol = new Color[MAX_VALUES];
        /* numero di valori analogici */
        int [] nrcol = new int[MAX_DISP];
        int adt = 0;
        /* DISPOSITIBO DIGITALE */
        /* number of colors / value for each display */
        int [] dcolIdD = new int[MAX_VALUES];
        String [] dscLabelsD = new String[MAX_VALUES];
        /* sub-graph number for each of the value */
        int [] dsGsD = new int[MAX_VALUES];
        /* digital display type */
        int [] dspTypeDs = new int[MAX_VALUES];
        /* display owner */
        int [] dispStd = new int[MAX_VALUES];
        /* colori digitali */
        Color [] dcolD = new Color[MAX_VALUES];
        /* numero di valori digitali */
        int [] nrcold = new int[MAX_DISP];
        /* index reference to color index */
        int [] dcolOIdD = new int[MAX_VALUES];
        /* GENERALI */
        int maxTread = 0;
        int sub_grafici = 0;
        int nr_devices;
        int calculated_nrecord = 0;
        /*
         * Timezone and Daylight conversion
         */
        String zoneName = owner.getParameter("TimeZone");
        if (zoneName == null) zoneName = "CET";
        TimeZone timeZ;
        boolean foundID = false;
        Date cTime = new Date();
        String[] availableID = TimeZone.getAvailableIDs();
        // Takes the first available zone whose short name, in its current daylight state, equals
        // the parameter, then rewrites zoneName as a fixed "GMT+hh:mm" string. If no zone matches,
        // the parameter text is passed on unchanged.
        for(int cI=0;foundID == false &&
                cI<availableID.length; cI++) {
            timeZ = TimeZone.getTimeZone(availableID[cI]);
            if (timeZ.getDisplayName(timeZ.inDaylightTime(cTime),
                                     TimeZone.SHORT)
                                     .equals(zoneName)) {
                foundID = true;
                /*
                 * ora attuale + 1 se DST
                 */
                int reqhr = timeZ.getRawOffset();
                // Hours come from whole-hour division of the millisecond offset; mn is first the
                // total minutes and then reduced to the minutes past the hour, taken on the
                // absolute value.
                int hr    = reqhr/(1000*60*60);
                int mn    = reqhr/(1000*60);		    
                mn=mn>0?(mn%60):((-(mn))%60);
                // Daylight time adds one hour to the printed offset, so the result describes the
                // current moment rather than the standard offset.
                if (timeZ.inDaylightTime(cTime)) hr += 1;
                String sgn = "";
                String min_sgn = "";
                sgn = hr>=0?"+":"";
                sgn = hr<0?"-":sgn;
                // Adds a leading zero for single-digit hours; the digits themselves come from the
                // absolute hour below.
                sgn = (hr>-10 && hr<10)?(sgn+"0"):sgn;
                
                sgn += String.valueOf((hr<0?-(hr):hr));   
                min_sgn = (mn<9?"0":"");
                min_sgn += String.valueOf(mn);
                // Example: a raw offset of 3600000 ms in daylight time gives hr 2 and mn 0, so the
                // result is "GMT+02:00"; a raw offset of -18000000 without DST gives "GMT-05:00".
                zoneName = "GMT"+sgn+":"+min_sgn;
                System.err.println("Timezone (including DST) converted to: "+zoneName);
            }
        }
        String strt = owner.getParameter("StartTime");
        String stop = owner.getParameter("EndTime");
        String hwt = owner.getParameter("Xweb");
        int xwebtype = 0;
        // Without an Xweb parameter the builtin request style (3000) is used; 300 and 500 select
        // the two other server interfaces below.
        if (hwt != null) xwebtype = Integer.valueOf(hwt).intValue();
        else xwebtype = 3000;

        int driver_type = 0;
        int devnr       = 0;

        int data_type_us = 0;
        String dt = owner.getParameter("DATETYPE");
        // 1 only when DATETYPE is exactly "us"; it is passed to every graph.
        data_type_us = ((dt != null)&&(dt.equals("us")))?1:0;

        nr_devices = Integer.parseInt(owner.getParameter("DISPNR"));

        int x,y = 0;
        int total_analogic = 0;
        int total_digital = 0;
        int st_pointer = 0;
        int pt;
        for(y=0; y < nr_devices && y < MAX_DISP; y++) {
            pt = 0; st_pointer = 0;
            // A named device gets its address, left-padded to three digits, in front of its name:
            // address "7" and name "Boiler" become "007 Boiler".
            sds[y] = owner.getParameter(y+"-DispName");
            if (sds[y] == null) {
                sds[y] = "";
            } else {
                String here_uid = owner.getParameter(y+"-DADDR");
                if (here_uid.length() == 1)   here_uid = "00"+here_uid;
                if (here_uid.length() == 2)   here_uid = "0"+here_uid;
                sds[y] = here_uid+" "+sds[y];
            }

            String uid = owner.getParameter(y+"-UID");
            int k = 0; String colTemp;

            String mask = owner.getParameter(y+"-Mask");

            // Analog values of this device start right after those of all earlier devices in the
            // shared arrays.
            st_pointer=total_analogic;  /* counting sub_devices */
            // Values are read for k = 0, 1, 2 and so on, up to the first missing color parameter,
            // so the numbering in the parameters must have no gaps.
            while ((colTemp = owner.getParameter(y+"-Col-AN-"+k)) != null) {
                // The color text is expected as one leading character followed by hex digits:
                // "#FF0000" becomes 0xFF0000.
                dcol[st_pointer] = new Color(Integer.valueOf(colTemp.substring(1), 16).intValue());

                dcolId[st_pointer] = Integer.valueOf(owner.getParameter(y+"-Col-AN-ID-"+k)).intValue();
                dcolOId[st_pointer] = pt; pt++;
                dispSts[st_pointer] = y;

                // For the 300 and 500 interfaces, the channel id is replaced by the count of '|'
                // characters in the mask before the id's position. For mask "3|7|9" and id 7, the
                // prefixed mask gives an index of 2, and mask positions 0 to 2 hold one '|', so
                // the id becomes 1. An id absent from the mask gives 0.
                if (xwebtype == 300 || xwebtype == 500) {
                    int count=0;
                    for(int pos = 0; pos <= ("|"+mask).indexOf("|"+dcolId[st_pointer]+"|"); pos++) {
                        if (mask.charAt(pos) == '|') count++;
                    }
                    dcolId[st_pointer] = count;
                }
                
                // Sub-graph number of this value; values sharing a number are drawn in the same
                // graph.
                dsGs[st_pointer] = Integer.valueOf(owner.getParameter(y+"-Col-AN-W-"+k)).intValue();
                dscLabels[st_pointer] = owner.getParameter(y+"-Col-AN-L-"+k);
                dcolUMs[st_pointer] = owner.getParameter(y+"-Col-AN-UM-"+k);
                
                k++;
                st_pointer++;
            }

            // nrcol keeps this device's own count, while total_analogic moves the next device's
            // start past it.
            nrcol[y] = k; total_analogic += k;
            st_pointer = total_digital;
            k = 0; pt = 0;
            /* display digitali */
            while ((colTemp = owner.getParameter(y+"-Col-ST-"+k)) != null) {
                dcolD[st_pointer] = new Color(Integer.valueOf(colTemp.substring(1), 16).intValue());

                dcolIdD[st_pointer] = Integer.valueOf(owner.getParameter(y+"-Col-ST-ID-"+k)).intValue();

                String disp_type;
                disp_type = owner.getParameter(y+"-Col-ST-DISP-"+k);
                dispStd[st_pointer] = y;
                // Without a DISP parameter the display type stays at the array default 0, which
                // puts the value in the first digital list below.
                if (disp_type != null)
                    dspTypeDs[st_pointer] = Integer.parseInt(disp_type);

                if (xwebtype == 300 || xwebtype == 500) {
                    int count=0;
                    for(int pos = 0; pos <= ("|"+mask).indexOf("|"+dcolIdD[st_pointer]+"|"); pos++) {
                        if (mask.charAt(pos) == '|') count++;
                    }
                    dcolIdD[st_pointer] = count;
                }
                dcolOIdD[st_pointer] = pt; pt++;
                dsGsD[st_pointer] = Integer.valueOf(owner.getParameter(y+"-Col-ST-W-"+k)).intValue();
                dscLabelsD[st_pointer] = owner.getParameter(y+"-Col-ST-L-"+k);
                k++;
                st_pointer++;
            }
            nrcold[y] = k;  /* conta valori digitali */
            total_digital += k;  /* tiene conto dei digitali totali */
            // actual_digital_sub is set here and not read afterwards in this method.
            int actual_digital_sub = 1; /* AT LEAST ONE ! */

            /* GESTIONE ACQUISIZIONE */
            PrintWriter pout = null;
            BufferedReader urlstr = null;

            String addr;
            
            try {
                int i = 0;
                // Density of the request (points asked for), 900 when DenGraph is absent.
                int nreq = Integer.valueOf(owner.getParameter("DenGraph") == null ? "900" : owner.getParameter("DenGraph")).intValue();

                /*
                 * TENTA DI CONTATTARE IL SISTEMA
                 */
                if (xwebtype == 3000) {    /* builtin */
                    String dbPath = owner.getParameter("DB_USED");
                    String useMedia;
                    // Only "6" and "7" are accepted; anything else, or no value, falls back to
                    // "6".
                    if (dbPath == null || (!dbPath.equals("6") &&
                                           !dbPath.equals("7"))) {
                        dbPath = "6";
                    }
                    useMedia = owner.getParameter("USE_MEDIA");
                    if (useMedia == null) useMedia = "0";

                    String denGraph = owner.getParameter("DenGraph");
                    /* quantity request */
                    if (denGraph == null) denGraph = "900";
                    String actCnList = "-";
                    String tempCnList0 = "-";
                    String tempCnList66 = "-";
                    String tempCnList99 = "-"; 
                    String tempCnList33 = "-";
                    String sklValue  = owner.getParameter("SKIP_RECORD");
                    if (sklValue == null) sklValue = "0";
                    // Joins the analog ids owned by this device with '/'. The scan stops one slot
                    // early, and the last slot's id is always appended without the separator.
                    if (nrcol[y] > 0) {
                        String tempCnList = "";
                        int nr;
                        for(nr=0;nr < total_analogic-1; nr++) {
                            if (dispSts[nr] == y) {
                                tempCnList += dcolId[nr]+"/" ;
                            }
                        }
                        actCnList = tempCnList + dcolId[nr];
                    }
                    if (nrcold[y] > 0) {
                        tempCnList0  = "";
                        tempCnList66 = "";
                        tempCnList33 = "";
                        tempCnList99 = ""; 
                        int nr = 0;
                        // Splits this device's digital ids into four '/'-joined lists by display
                        // type 0, 33, 99 and 66; ids of any other type are not sent.
                        for(nr=0;nr < total_digital-1; nr++) {
                            if (dispStd[nr] == y) {
                                if (dspTypeDs[nr] == 0)
                                    tempCnList0  += dcolIdD[nr]+"/";
                                else if (dspTypeDs[nr] == 33)
                                    tempCnList33 += dcolIdD[nr]+"/";
                                else if (dspTypeDs[nr] == 99)
                                    tempCnList99 += dcolIdD[nr]+"/";
                                else if (dspTypeDs[nr] == 66)
                                    tempCnList66 += dcolIdD[nr]+"/";
                            }
                        }
                        // The last digital slot is checked after the loop with the same rules,
                        // because the loop stops one short of it.
                        if (dispStd[nr] == y) {
                            if (dspTypeDs[nr] == 0)
                                tempCnList0  += dcolIdD[nr]+"/";
                            else if (dspTypeDs[nr] == 33)
                                tempCnList33 += dcolIdD[nr]+"/";
                            else if (dspTypeDs[nr] == 99)
                                tempCnList99 += dcolIdD[nr]+"/";
                            else if (dspTypeDs[nr] == 66)
                                tempCnList66 += dcolIdD[nr]+"/";
                        }
                        // Drops the trailing separator that every appended id leaves behind.
                        if (tempCnList0.endsWith("/")) {
                            tempCnList0 =
                                tempCnList0.substring(0,
                                                      (tempCnList0.length()-1));
                        }
                        if (tempCnList66.endsWith("/")) {
                            tempCnList66 =
                                tempCnList66.substring(0,
                                                       (tempCnList66.length()-1));
                        }
                        if (tempCnList33.endsWith("/")) {
                            tempCnList33 =
                                tempCnList33.substring(0,
                                                       (tempCnList33.length()-1));
                        }
                        if (tempCnList99.endsWith("/")) {
                            tempCnList99 =
                                tempCnList99.substring(0,
                                                       (tempCnList99.length()-1));
                        }
                        // An empty list becomes "-", so each list still takes one space-separated
                        // field in the command line.
                        if (tempCnList66.equals("")) tempCnList66 = "-";
                        if (tempCnList99.equals("")) tempCnList99 = "-";
                        if (tempCnList33.equals("")) tempCnList33 = "-";
                        if (tempCnList0.equals("")) tempCnList0 = "-";
                    }
                    // Space-separated command sent to the server. The database number is followed
                    // by a literal "1" ("6" gives "61"), then come the device UID, the time range,
                    // the density, the analog list, the four digital lists in the order 0, 99, 66,
                    // 33, the line cap and the record-skip value.
                    String cmdLine =
                        "xjstat "+dbPath+"1 2"+" "+uid+" "+strt+" "+stop+
                        " "+denGraph+
                        " "+actCnList+" "+tempCnList0+
                        " "+tempCnList99+" "+tempCnList66+
                        " "+tempCnList33+" "+MAX_DATA+" "+sklValue;
                    System.err.println(cmdLine);
                    // The command is POSTed as one line to a CGI on the host and port the applet
                    // was loaded from.
                    URL myurl = new URL(
                        "http://" + owner.getCodeBase().getHost() +
                        owner.strPort + "/cgi-bin/nph-graphdata.cgi");
                    URLConnection urlConn = myurl.openConnection();
                    urlConn.setDoOutput(true);
                    pout = new PrintWriter(urlConn.getOutputStream());
                    pout.println(cmdLine);
                    pout.close();
                    urlstr = new BufferedReader(
                        new InputStreamReader(urlConn.getInputStream()));

                    /* skip HTTP */
                    String temp;
                    // Reads and discards lines up to the first empty one, so that only the data
                    // lines after the HTTP header block reach the loading loop.
                    while (!(temp = urlstr.readLine()).equals("")) {
                        ;
                    }
                }
                else if (xwebtype == 300 ) {
                    // The 300 interface takes the request as a GET query string.
                    URL myurl = new URL(
                        "http://" + owner.getCodeBase().getHost() +
                        owner.strPort + "/cgi-bin/xweb300?pg=15"+
                        "&UID="+uid+
                        "&StartTime="+strt+
                        "&EndTime="+stop+
                        "&Mask="+mask+
                        "&Density="+nreq);
                    URLConnection urlConn = myurl.openConnection();
                    urlstr = new BufferedReader(
                        new InputStreamReader(urlConn.getInputStream()));
                    
                } else if (xwebtype == 500) {
                    URL myurl = new URL(
                        "http://" + owner.getCodeBase().getHost() +
                        owner.strPort + "/cgi-bin/viewLog.cgi");
                    URLConnection urlConn = myurl.openConnection();
                    // The 500 interface receives the same fields as the 300 query, but as a POST
                    // body.
                    String postS = "pg=15"+
                        "&UID="+uid+
                        "&StartTime="+strt+
                        "&EndTime="+stop+
                        "&Mask="+mask+
                        "&Density="+nreq;
                    urlConn.setDoOutput(true);
                    PrintWriter pout2 =
                        new PrintWriter(urlConn.getOutputStream());

                    pout2.println(postS);
                    // FLUSH AND CLOSE WR
                    pout2.close();
                    urlstr = new BufferedReader(
                        new InputStreamReader(urlConn.getInputStream()));
                }
                String temp = "";
                int eff_totread = 0;
                eff_load = 0;
                String trunc;
                // The non-builtin interfaces start with a record-count line. Leading zeros and
                // spaces are stripped while more than one character remains: " 0120" becomes "120"
                // and "000" becomes "0". The count shown in the progress total is capped at
                // MAX_DATA.
                if (xwebtype != 3000) {
                    /* get rid of preceding '0' (bad spool) */
                    temp = urlstr.readLine();
                    String trl = temp;
                    while (trl.length() > 1 && (trl.substring(0,1).equals("0") ||
                           trl.substring(0,1).equals(" "))) {
                        trl = trl.substring(1);
                    }
                    trunc = trl;
                    eff_totread = Integer.valueOf(trl).intValue();
                    if (eff_totread > MAX_DATA) trunc = String.valueOf(MAX_DATA);
                } else {
                    // For the builtin request, the expected record count comes from the NRECORD
                    // parameter instead of the response.
                    trunc = owner.getParameter("NRECORD");
                    eff_totread = Integer.valueOf(trunc).intValue();
                }
                addr = owner.getParameter(y+"-DADDR");
                if (addr.length() == 1)   addr = "00"+addr;
                if (addr.length() == 2)   addr = "0"+addr;

                owner.state.setText(owner.langStrings[14] +
                                    "Addr: " + addr);
                /* LOADING LOOP */
                while ((temp = urlstr.readLine()) != null
                       && eff_load < (MAX_DATA+20)
                       && owner.exit_premature == 0) {
                    logLines[y][eff_load] = temp;
                    owner.progress.setText(i+"/"+trunc);
                    eff_load ++; i++;
                }

                /* THE EXIT ON PREMATURE CASE */
                if (owner.exit_premature == 1) {
                    return;
                }
                // A final "LOADOK" line marks a complete download; it is reported and then
                // excluded from the record count.
                if (eff_load > 0 && logLines[y][eff_load-1].equals("LOADOK")) {
                    owner.state.setText(owner.langStrings[4]);
                    owner.progress.setText(owner.langStrings[5] +
                                           " " + (eff_load-1));
                    owner.abort.setText(owner.langStrings[6]);
                    eff_load --;  /* drop the LOADOK marker */
                } else if (eff_load > 0 && logLines[y][eff_load-1].equals("")) {
                }
                // Fewer than two lines count as no data: the device's analog and digital value
                // counts are zeroed before being passed to its graphs.
                if (eff_load < 2) {
                    owner.state.setText(owner.langStrings[7]);
                    nrcol[y] = 0;
                    nrcold[y] = 0;
                }
                nrrec[y] = eff_load;
                urlstr.close();
            } catch (Exception e) {
                // Any failure in the request or the parsing shows the network error texts and
                // zeroes this device's value counts, and the loop then goes on to the next device.
                owner.state.setText(owner.langStrings[8]);
                owner.progress.setText(owner.langStrings[9]);
                owner.abort.setText(owner.langStrings[10]);
                System.err.println(e);
                nrcol[y] = 0;
                nrcold[y] = 0;
            } finally {
                // Exceptions from this close, including those for a reader that was never opened,
                // are ignored.
                try { urlstr.close(); } catch (Exception e) { ; }
            }
        }

        int intdim = 0, ginc = 0;
        /* sub graphs computation */
        for(int my_h = 1; my_h<16 && total_analogic > 0; my_h++) {
            for(int ext_h = 0; ext_h < total_analogic; ext_h++)
                if (dsGs[ext_h] == my_h) {
                    owner.graph_ysize ++;
                    break;
                }
        }
        /* same for digital */
        for(int my_h = 1; my_h<11 && total_digital > 0; my_h++) {
            for(int ext_h = 0; ext_h < total_digital; ext_h++)
                if (dsGsD[ext_h] == my_h) {
                    owner.graph_ysize ++;
                    break;
                }
        }

        /* ANALOG RECONSTRUCTION */
        for(int my_h = 1; my_h<16 && total_analogic > 0; my_h++) {
            int ext_h = 0;
            while (ext_h < total_analogic) {
                if (dsGs[ext_h] == my_h) {
                    int rec_h = dispSts[ext_h];
                    owner.g[ginc] = new GraphApplet();
                    owner.g[ginc].multiRef = owner.mySelf;

                    owner.g[ginc].setBounds(0, intdim,
                                      screenSize.width,
                                      screenSize.height/owner.graph_ysize);
                    if (owner.getParameter("TIT-GA-" + my_h) != null ) 
                        owner.g[ginc].setTitle(owner.getParameter("TIT-GA-" + my_h));
                    else
                        owner.g[ginc].setTitle("");

                    owner.g[ginc].init(
                        owner.comm, owner.cObj, logLines[rec_h], nrrec[rec_h],
                        dcol, nrcol[rec_h], dcolOId, false, 0, dscLabels, dcolUMs, dsGs, my_h,
                        xwebtype, zoneName, owner.param_lang, null, sds[rec_h], 
                        nrcol[rec_h]*9, data_type_us, total_analogic,
                        owner.sysname, owner.sysdesc,
                        owner.x_page_ratio, owner.y_page_ratio, ginc);
                    
                    owner.g[ginc].repaint();
                    owner.g[ginc].show();
                    // Bounds are set again after show, with the same row offset and height as
                    // before.
                    owner.g[ginc].setBounds(0, intdim,
                                      screenSize.width,
                                      screenSize.height/owner.graph_ysize);
                    owner.g[ginc].repaint();
                    // The next graph starts one row height lower.
                    intdim+=screenSize.height/owner.graph_ysize;
                    ginc++;
                    // Stops at the first match, so each sub-graph number yields exactly one graph.
                    break;
                }
                ext_h++;
            }
        }
        /* DIGITAL RECONSTRUCTION */
        for(int my_h = 1; my_h<11 && total_digital > 0; my_h++) {
            int ext_h = 0;
            while (ext_h < total_digital) {
                if (dsGsD[ext_h] == my_h) {
                    int rec_h = dispStd[ext_h];

                    owner.g[ginc] = new GraphApplet();
                    owner.g[ginc].multiRef = owner.mySelf;
                    owner.g[ginc].setBounds(0, intdim,
                                      screenSize.width,
                                      screenSize.height/owner.graph_ysize);
                    if (owner.getParameter("TIT-GD-" + my_h)!= null ) 
                        owner.g[ginc].setTitle(owner.getParameter("TIT-GD-" + my_h));
                    else
                        owner.g[ginc].setTitle("");

                    // Digital graphs receive true, the digital id and position arrays, and the
                    // owning device's analog count times 9.
                    owner.g[ginc].init(owner.comm, owner.cObj, logLines[rec_h], nrrec[rec_h], dcolD,
                                 nrcold[rec_h], dcolIdD, true, (nrcol[rec_h])*9, dscLabelsD,
                                 null, dsGsD, my_h, xwebtype,zoneName,
                                 owner.param_lang, dcolOIdD, sds[rec_h], nrcol[rec_h]*9,
                                 data_type_us, total_digital,
                                 owner.sysname, owner.sysdesc,
                                 owner.x_page_ratio, owner.y_page_ratio, ginc);
                    owner.g[ginc].repaint();
                    owner.g[ginc].show();
                    owner.g[ginc].setBounds(0, intdim,
                                      screenSize.width,
                                      screenSize.height/owner.graph_ysize);
                    owner.g[ginc].repaint();
                    intdim+=screenSize.height/owner.graph_ysize;
                    ginc ++;
                    break;
                }
                ext_h ++;
            }
        }
        // SYNC ALL AFTER !
        for(int loop = 4; loop>=0; loop--) {
            if (owner.g[loop] != null) owner.g[loop].sync.setState(true);
        }
        if (owner.g[0] != null) owner.g[0].cross.setState(true);
    }
}
