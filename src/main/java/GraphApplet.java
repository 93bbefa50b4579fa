/*
 * Plots up to ten time series: init parses sample strings into per-series time, value and validity
 * arrays, and DrawArea maps the visible range disp_* onto the pixel box x_start..x_end,
 * y_start..y_end in an offscreen image. Clicks, dragged rectangles and arrow keys change that
 * range; with sync on, clicks, rectangles and left/right keys also or instead write a command code
 * into the shared TextArea comm, with numbers in commObj, and setExtremes applies ranges given
 * from outside. Menus add averages, threshold bands, typed scales, printing and file save and
 * load. multiRef must be set before init, and update needs init's legendaWin.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The frame doubles as the listener for its menus, dialog buttons, keys, focus and window events;
 * actionPerformed and itemStateChanged dispatch on the action command or the event source, while
 * all mouse handling lives in DrawArea.
 */
public class GraphApplet extends JFrame implements
	ActionListener, FocusListener, ItemListener, WindowListener, KeyListener {
	
	/**
	 * Supplies the localized texts, read by fixed index from langStrings; init and init_local
	 * dereference it, so it has to be assigned before init is called.
	 */
	public MultiGraph multiRef;

	/**
	 * Sleep in milliseconds between the press thread's passes; with Ctrl held the thread uses
	 * REPEATED_CLICK_TIME_FIRST instead, so its nine passes last about 540 ms normally and 4.5 s
	 * with Ctrl.
	 */
	private final int REPEATED_CLICK_TIME=60;
	private final int REPEATED_CLICK_TIME_FIRST=500;
	/**
	 * Caps the number of series; it sizes every per-series array here and bounds the channel loops
	 * in init.
	 */
	private final int MAX_VALUES_DISPLAYED=10;

	/**
	 * Count of series filled by init or loadfromdisk; series k lives at index k of the dati_*
	 * arrays, while dati_legenda holds their labels in reverse order.
	 */
	public int 	valuesDisplayed=0;
	
	/**
	 * Pixel box the data is mapped into; repaint sets x_end to the plot panel's width minus one
	 * and y_end to its height, and printing swaps in page coordinates for one update call.
	 */
	public int x_start=0;
	public int x_end=400;
	public int y_start=0;
	public int y_end=400;
	
	/**
	 * Background shades for a segment whose starting point has validity code 1, code 3, and any
	 * other non-zero code; the help dialog shows the same three colours as its key.
	 */
	private final Color shadowColor=new Color(0xEAEAEA);
	private final Color shadowColor_off=new Color(0xCCFFCC);
	private final Color shadowColor_stop=new Color(0xFFCCCC);
	private Color blu_scuro=new Color(0x9DB5CD);
	
	/**
	 * Visible range: x in milliseconds since the epoch (input seconds are multiplied by 1000), y
	 * in data units; every pixel mapping divides by the absolute width of this range.
	 */
	public long disp_start_x;
	public long disp_end_x;
	public float disp_start_y;
	public float disp_end_y;

	/**
	 * Range saved at the end of init or on load; the reset menu item restores it.
	 */
	public long orig_sx, orig_ex;
	public float orig_sy, orig_ey;

	/**
	 * Per-series capacity is pnt_nr_max+20 slots. pnt_read is reset for each channel in init, so
	 * afterwards it holds the count of the last channel parsed, and all series are drawn, saved
	 * and averaged up to that same count.
	 */
	public int pnt_nr_max=36001;
	public int pnt_read=0;
	public long dati_x[][]= new long [MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	public float dati_y[][]= new float [MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	public Color dati_color[]= new Color [MAX_VALUES_DISPLAYED];
	public JLabel dati_legenda[]= new JLabel [MAX_VALUES_DISPLAYED];
	/**
	 * Validity code per point: 0 plain, while 1, 2 and 3 choose the shade drawn behind the segment
	 * from this point to the next; init sets codes 1 and 2 on the point before the one whose flags
	 * carry them.
	 */
	public int dati_valid[][]= new int [MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	
	/**
	 * Start and end time of the last dragged rectangle, in milliseconds; the area mode of medieDo
	 * averages the points between them.
	 */
	public long lastRectStart, lastRectEnd;
	/**
	 * Square averages take two points per period, so up to two per data point.
	 */
	public long dati_x_medie[][]= new long [MAX_VALUES_DISPLAYED][2*(pnt_nr_max+20)];
	public float dati_y_medie[][]= new float [MAX_VALUES_DISPLAYED][2*(pnt_nr_max+20)];
	public Color dati_color_medie[]= new Color [MAX_VALUES_DISPLAYED];
	/**
	 * Number of points stored for each averaged line in dati_x_medie and dati_y_medie.
	 */
	public int dati_x_medie_nr[]= new int [MAX_VALUES_DISPLAYED];
	/**
	 * medieTotal is the number of checkboxes in the averaging dialog, one per series in series
	 * order; medieTotalShown is how many averaged lines update draws, reset by the off item and by
	 * each medieDo.
	 */
	public int medieTotal=0;
	public int medieTotalShown=0;
	
	/**
	 * Used to centre the averaging, threshold and separator error dialogs on screen.
	 */
	public Dimension screenSize= Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * Digital mode draws series k as steps between level 2k (OFF) and 2k+1 (ON), labels those
	 * levels instead of a numeric scale, and keeps the y range fixed during zooming.
	 */
	public boolean graphsDigital=false;
	/**
	 * Data extremes gathered while parsing; sl, sr and zoomout do not move the view past min_x or
	 * max_x, and the threshold dialog rejects limits outside min_y..max_y.
	 */
	public long min_x=0;
	public long max_x=0;
	public float min_y=0;
	public float max_y=0;
	/**
	 * Last pointer pixel over the plot; -1 until the first move, which keeps that crosshair line
	 * from being drawn.
	 */
	public int mousePosX=-1;
	public int mousePosY=-1;
	/**
	 * AppTitle is the frame title before the sync suffix is added; coTitle is the full base title
	 * that mouse readouts are appended to and that focusLost restores.
	 */
	public String AppTitle;
	public String coTitle;
	public boolean isSynced=false;
	public Font appfont_bold = new Font("TimesRoman", Font.BOLD,11); 
	public Font appfont_bold_big = new Font("TimesRoman", Font.BOLD,12); 
	public boolean isGrid=true;
	public boolean isCross=false;
	/**
	 * Shared command channel: the code writes short commands into its text ('s', 'i', 'o', 'l',
	 * 'r', 'k', 'a', 'x', 'C') and puts any numbers in commObj.
	 */
	public TextArea comm;
	
	public JDialog legendaWin;
	/**
	 * focusPresent gates the title readout in mouseMoved; justGotFocus makes mouseClicked ignore
	 * the click that brought focus, so focusing the window does not also zoom.
	 */
	public boolean focusPresent=false;
	public boolean justGotFocus=false;
	
	public boolean mustBeRepaintedAll=true;
	/**
	 * repeatedMouse keeps the press thread looping; repeatedJust, when set, makes the next click
	 * be ignored and the rectangle be dropped on release; repeatedZoom is cleared by drags,
	 * releases and right-button presses.
	 */
	public boolean repeatedMouse=false;
	public boolean repeatedZoom=false;
	public boolean repeatedJust=false;
	/**
	 * Thread started by each mousePressed to repaint repeatedly while the button is held.
	 */
	public Thread repeatedThread;
	public JDialog manualScale;
	public JDialog errorScale;
	public JDialog errorIO;
	public JDialog bghelpWin;
	public JMenuBar mb = new JMenuBar();

	public JMenu tool_menu;
	public JMenu scale_menu;
	public JMenu help_menu;
	public JCheckBoxMenuItem sync;
	public JCheckBoxMenuItem grid;
	public JCheckBoxMenuItem cross;
	public JMenuItem resetJMenu;
	public JMenuItem manualJMenu;
	public JMenuItem legendaJMenu;
	public JMenuItem medieJMenu, offmedieJMenu;
	public JMenuItem sepaJMenu, offsepaJMenu;
	public JMenuItem printJMenu;
	public JMenuItem saveJMenu;
	public JMenuItem loadJMenu;
	public JMenuItem bghelpJMenu;
	
	public String graphsUM="";

	public TextField aMaxX_h; // ora
	public TextField aMaxX_m; // minuti
	public TextField aMaxX_s; // secondi
	
	public TextField aMaxX_d; // giorno
	public TextField aMaxX_k; // mese
	public TextField aMaxX_y; // anno

	public TextField aMinX_h; // ora
	public TextField aMinX_m; // minuti
	public TextField aMinX_s; // secondi

	public TextField aMinX_d; // giorno
	public TextField aMinX_k; // mese
	public TextField aMinX_y; // anno
	
	public TextField askMaxY;
	public TextField askMinY;

	
	public JButton okMS;
	public JButton cancelMS;
	public JButton cancelMSE;
	public JButton cancelIOE;
	
	/**
	 * Time zone ID used by createMyDate and by the typed-in scale; init maps a few abbreviations
	 * and falls back to the default zone when the ID is not known.
	 */
	public String timezone="";
	/**
	 * Carries the numbers that go with the comm codes: a range for 's', the pointer for 'k', the
	 * crosshair state for 'a', plus this window's my_index.
	 */
	public MultiGraph.commObject commObj;
	public int dateType=0; // 0 - italian (dd/mm); 1- USA (mm/dd)
	
	public String dispName;
	public String sysname="";
	public String sysdesc="";
	
	/**
	 * Percent of the half page width (x) and half page height (y) trimmed from each side when
	 * printing, so larger values give a smaller printed plot.
	 */
	public int x_page_ratio=0;
	public int y_page_ratio=0;
	
	/**
	 * Data coordinates under the pointer, computed by calActPos; the vertical crosshair is placed
	 * from act_mouse_x.
	 */
	public long act_mouse_x=0;
	public float act_mouse_y=0.0f;
	
	/**
	 * Offscreen image and its Graphics; update rebuilds both when gg is null or changedSize is
	 * set, and printing nulls them so the page and the screen each get a buffer of their own size.
	 */
	public Image buffer;
	public Graphics gg;
	
	/**
	 * Rubber-band state: md_x/md_y is the press point and md_act_x/md_act_y the current drag
	 * point, both in panel pixels; the corners are not ordered until used.
	 */
	public boolean md_draw=false;
	public int md_x, md_y, md_act_x, md_act_y;

	/**
	 * Threshold bands: sepHigh and sepLow are drawn as dashed lines, and sepC1, sepC2, sepC3 fill
	 * the areas above, between and below them; a null colour leaves that area unfilled.
	 */
	public boolean sepActive=false;
	public float sepHigh, sepLow;
	public Color sepC1, sepC2, sepC3;
	
	/**
	 * Horizontal average over the time span x0..x1 at value y0, drawn in the colour of series idx.
	 */
	public class AreaPoint {
		public long x0, x1;
		public float y0;
		public int idx;
		public AreaPoint(long x0, long x1, float y0, int idx) {
			this.x0=x0;
			this.x1=x1;
			this.y0=y0;
			this.idx=idx;
		}
	}
	/**
	 * AreaPoint values keyed by the decimal string of areaPoints_id at insertion; areaPoints_id
	 * also serves as the "anything stored" test in update.
	 */
	public Hashtable areaPoints= new Hashtable();

	public int areaPoints_id=0;
	
	/**
	 * 3 px stroke, 3 on and 3 off, for averaged lines and area averages.
	 */
	Stroke tratteggiato=new BasicStroke(3.0f,
		    BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, 
		    new float[] {3.0f,3.0f}, 0.0f);

	/**
	 * 2 px stroke with 6 px dashes for the two threshold lines.
	 */
	Stroke tratteggiatoSep=new BasicStroke(2.0f,
		    BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, 
		    new float[] {6f,6f}, 0.0f);
	
	public DrawArea thisGraph;
	
	public int param_lang;
	/**
	 * Index of this window, sent in commObj.my_id with pointer and crosshair messages.
	 */
	public int my_index;
	public JDialog sepError;
	
		/**
		 * Plot panel: paints the shared buffer and turns mouse input into zooms, rectangle
		 * selection and readouts, reading and writing the outer frame's fields through applet.
		 */
		public static class DrawArea extends JPanel implements MouseListener, MouseMotionListener {
			
			final GraphApplet applet;
			
			public DrawArea(GraphApplet applet) {
				this.applet = applet;
			}
			
			/**
			 * Area code 0..8 of the last press, counted the same way as mouseClicked's area code.
			 */
			public int quadrant;
			
			/**
			 * Routes painting to update, which fills the whole buffer itself, so no background
			 * clear is needed first.
			 */
			@Override
			public void paint (Graphics g) {
				update(g);
			}
			
			/**
			 * Colour filter whose filterRGB keeps the red, green and blue bytes and clears the
			 * alpha byte; canFilterIndexColorModel lets an image filter apply it to a palette
			 * instead of every pixel.
			 */
			static class GetRedFilter extends RGBImageFilter {
				private final DrawArea area;

				public GetRedFilter(DrawArea area) {
				    this.area = area;
					canFilterIndexColorModel = true;
				}

					public int filterRGB(int x, int y, int rgb) {
					    return rgb & 0xFFFFFF;
					}
				}
			
			

			/**
			 * Draws into the buffer in this order: background, threshold bands, series with
			 * validity shading, averages and area averages, axes, y labels, time ticks, rubber
			 * band, crosshair and, when printing, a header and legend box; the finished buffer is
			 * copied to g last, so later steps sit on top of earlier ones.
			 */
			public void update(Graphics g) {
		        getColorModel();
		        
		        // A fresh buffer is needed on first use or after repaint noticed a size change;
		        // when printing it takes the page size set by the print action.
		        if(applet.gg==null || applet.changedSize) {
			        if(applet.isPrinting) {
			        	applet.buffer= createImage(applet.printing_x, applet.printing_y);
			        } else {
			        	applet.buffer= createImage(getSize().width,getSize().height);
				    	prepareImage(applet.buffer, getSize().width, getSize().height, null);
			        }
					applet.buffer.flush();
			        applet.gg= applet.buffer.getGraphics();
			        applet.changedSize=false;
		        }
		        
				applet.gg.setPaintMode();
				applet.gg.setColor(Color.white);
				// Clears the buffer, 10 px wider than x_end so the fill reaches past the panel's
				// last column.
				applet.gg.fillRect(0,0,applet.x_end+10,applet.y_end);
				
				// background shadows are drawn only for the first series
				boolean firstValue=true;
				int my_sel,my_sepHighY, my_sepLowY;

				int i,i_max;
				i_max=Math.max(applet.pnt_read-1,0);
				
				// Threshold values become pixel rows with the y mapping used for data; for y_start
				// 0, y_end 400 and a view of 0..100, sepHigh 75 lands at row 400-400*75/100 = 100.
				if(applet.sepActive) {
					my_sepHighY=(int)(applet.y_end-(applet.y_end-applet.y_start)*(applet.sepHigh-applet.disp_start_y)/
							Math.abs(applet.disp_end_y-applet.disp_start_y));
					my_sepLowY=(int)(applet.y_end-(applet.y_end-applet.y_start)*(applet.sepLow-applet.disp_start_y)/
							Math.abs(applet.disp_end_y-applet.disp_start_y));

					Graphics2D gg2d= (Graphics2D)applet.gg;
					
					Stroke oldStroke=gg2d.getStroke();
					// The dashed stroke affects only the two drawLine calls; fillRect ignores
					// strokes, and the previous stroke is put back afterwards.
					gg2d.setStroke(applet.tratteggiatoSep);
					if(applet.sepC1!=null) {
						applet.gg.setColor(applet.sepC1);
						applet.gg.fillRect(0,0,applet.x_end,my_sepHighY);
					}
					if(applet.sepC2!=null) {
						applet.gg.setColor(applet.sepC2);
						applet.gg.fillRect(0,my_sepHighY,applet.x_end,my_sepLowY-my_sepHighY);
					}
					if(applet.sepC3!=null) {
						applet.gg.setColor(applet.sepC3);
						applet.gg.fillRect(0,my_sepLowY,applet.x_end,applet.y_end-my_sepLowY);
					}
					
					applet.gg.setColor(Color.black);
					applet.gg.drawLine(0,my_sepHighY,applet.x_end,my_sepHighY);
					applet.gg.drawLine(0,my_sepLowY,applet.x_end,my_sepLowY);
					
					gg2d.setStroke(oldStroke);
				}
					
				
				applet.gg.setColor(Color.black);
				applet.gg.setFont(applet.appfont_bold);
				
				String myDate1="";
				// Tick step: the span, cut to whole seconds, split into eight. A span of 3,600,500
				// ms gives 3,600,000/8 = 450,000 ms. Spans under one second give 0, so 1000 ms is
				// used instead, which keeps the tick loop advancing.
				long stepLong=(applet.disp_end_x-applet.disp_start_x)/1000*1000/8;
				if(stepLong<=0) stepLong=1000;
	
				int i_start=0;
				
				// Only series 0's timestamps choose the visible index range, and the scan stops at
				// the first slot whose timestamp is 0. i_start ends as the last index before
				// disp_start_x, so the line enters from the left edge. i_max is the first index
				// past disp_end_x, or the last point when there is none.
				for(i=0; i<applet.pnt_read && applet.dati_x[0][i]!=0 ; i++) {
					if(applet.dati_x[0][i]<applet.disp_start_x) i_start=i;
					if(applet.dati_x[0][i]>applet.disp_end_x) {
						i_max=i;
						break;
					}
				}
	
				int prev_x;
				int prev_y;
				
				for(my_sel=0; my_sel<applet.valuesDisplayed; my_sel++) {
					// Column of the last drawn point; points that map to the same or an earlier
					// column are skipped, so dense data draws at most one segment per pixel
					// column.
					int prev_x_1=-1;
					
					applet.gg.setColor(applet.dati_color[my_sel]);

					// Time to pixel: (x_end-x_start)*(t-disp_start_x)/span + x_start in long
					// arithmetic. With x 0..399 and a view 0..1,000,000 ms, t = 500,000 maps to
					// 399*500000/1000000 = 199.
					prev_x=(int)((applet.x_end-applet.x_start)*(applet.dati_x[my_sel][i_start]-applet.disp_start_x)/
							Math.abs(applet.disp_end_x-applet.disp_start_x)+applet.x_start);
					// Value to pixel, inverted since pixel rows grow downward: y_end minus the
					// value's share of the height, computed in float before the int cast.
					prev_y=(int)(applet.y_end-(applet.y_end-applet.y_start)*(applet.dati_y[my_sel][i_start]-applet.disp_start_y)/
							Math.abs(applet.disp_end_y-applet.disp_start_y));
					
					for(i=i_start; i<=i_max ; i++) {
						int new_x_px;
						int new_y_px;
						
						new_x_px=(int)((applet.x_end-applet.x_start)*(applet.dati_x[my_sel][i]-applet.disp_start_x)/
									Math.abs(applet.disp_end_x-applet.disp_start_x)+applet.x_start);
						if(new_x_px>prev_x_1) {
							new_y_px=(int)(applet.y_end-(applet.y_end-applet.y_start)*(applet.dati_y[my_sel][i]-applet.disp_start_y)/
											Math.abs(applet.disp_end_y-applet.disp_start_y));
		
							// The strip covers prev_x..new_x_px and takes its shade from point
							// i-1's code; i > i_start ensures the strip's left end is a point
							// already placed.
							if(firstValue && i > i_start && applet.dati_valid[my_sel][i-1]!=0) {
								
								// Code 1 uses shadowColor, 3 shadowColor_off, and any other
								// non-zero code (2 from init) shadowColor_stop.
								if(applet.dati_valid[my_sel][i-1]==1) applet.gg.setColor(applet.shadowColor);
								else {
									if(applet.dati_valid[my_sel][i-1]==3) applet.gg.setColor(applet.shadowColor_off);
									else applet.gg.setColor(applet.shadowColor_stop);
								}
								
								// A strip two pixels wide or less is still drawn 2 px wide so
								// short flagged stretches stay visible.
								if(new_x_px>prev_x+2) applet.gg.fillRect(prev_x, applet.y_start, new_x_px-prev_x, applet.y_end-applet.y_start);
								else applet.gg.fillRect(prev_x, applet.y_start, 2, applet.y_end-applet.y_start);
								
								applet.gg.setColor(applet.dati_color[my_sel]);
								}
							
							// Digital series draw a step: level with the previous value up to the
							// new column, then vertical to the new value; each stroke is repeated
							// one pixel over for 2 px lines.
							if(applet.graphsDigital) {
								
								applet.gg.drawLine(prev_x,prev_y,new_x_px,prev_y);
								applet.gg.drawLine(new_x_px,prev_y,new_x_px,new_y_px);
								
								applet.gg.drawLine(prev_x,prev_y+1,new_x_px,prev_y+1);
								applet.gg.drawLine(new_x_px-1,prev_y,new_x_px-1,new_y_px);
								}
							else {
								applet.gg.drawLine(prev_x,prev_y,new_x_px,new_y_px);
								}
							prev_x=new_x_px;
							prev_y=new_y_px;
							prev_x_1=prev_x;
							}
				}
				firstValue=false;
			}

			// Averaged lines and area averages both use the dashed stroke; the old stroke is
			// restored after both are drawn.
			Graphics2D gg2d= (Graphics2D)applet.gg;
			
			Stroke oldStroke=gg2d.getStroke();
			gg2d.setStroke(applet.tratteggiato);
			
			for(my_sel=0; my_sel<applet.medieTotalShown; my_sel++) {
				
				applet.gg.setColor(applet.dati_color_medie[my_sel]);

				// The first segment starts at point 0 and, as the loop also starts at 0, has zero
				// length; unlike series drawing, every averaged point is connected with no column
				// skipping.
				prev_x=(int)((applet.x_end-applet.x_start)*(applet.dati_x_medie[my_sel][0]-applet.disp_start_x)/
						Math.abs(applet.disp_end_x-applet.disp_start_x)+applet.x_start);
				prev_y=(int)(applet.y_end-(applet.y_end-applet.y_start)*(applet.dati_y_medie[my_sel][0]-applet.disp_start_y)/
						Math.abs(applet.disp_end_y-applet.disp_start_y));
				
				for(i=0; i<applet.dati_x_medie_nr[my_sel]; i++) {
					int new_x_px;
					int new_y_px;
					
					new_x_px=(int)((applet.x_end-applet.x_start)*(applet.dati_x_medie[my_sel][i]-applet.disp_start_x)/
							Math.abs(applet.disp_end_x-applet.disp_start_x)+applet.x_start);
					new_y_px=(int)(applet.y_end-(applet.y_end-applet.y_start)*(applet.dati_y_medie[my_sel][i]-applet.disp_start_y)/
									Math.abs(applet.disp_end_y-applet.disp_start_y));

					applet.gg.drawLine(prev_x,prev_y,new_x_px,new_y_px);
					
					prev_x=new_x_px;
					prev_y=new_y_px;

				} // cicla punti 
			} // cicla grafici
			
			
			// areaPoints_id counts insertions since the last clear, so 0 means nothing is stored.
			if(applet.areaPoints_id>0) {
				int new_y_px;
				int x0_px, x1_px;
				
				Enumeration areaPoints_list= applet.areaPoints.keys();
				while(areaPoints_list.hasMoreElements()) {
					String key1= (String)areaPoints_list.nextElement();

					AreaPoint p = (AreaPoint)applet.areaPoints.get(key1);
					// Each area average is a horizontal line from x0 to x1 at its mean, mapped
					// with the same formulas as the data.
					x0_px=(int)((applet.x_end-applet.x_start)*(p.x0-applet.disp_start_x)/
								Math.abs(applet.disp_end_x-applet.disp_start_x)+applet.x_start);
					x1_px=(int)((applet.x_end-applet.x_start)*(p.x1-applet.disp_start_x)/
							Math.abs(applet.disp_end_x-applet.disp_start_x)+applet.x_start);
					
					new_y_px=(int)(applet.y_end-(applet.y_end-applet.y_start)*(p.y0-applet.disp_start_y)/
									Math.abs(applet.disp_end_y-applet.disp_start_y));
	
					applet.gg.setColor(applet.dati_color[p.idx]);
					
					applet.gg.drawLine(x0_px,new_y_px,x1_px,new_y_px);
				} 
			}

			gg2d.setStroke(oldStroke);
			
			applet.gg.setColor(Color.black);
	
			// Axes are drawn twice, one pixel apart, for 2 px lines; the time axis sits 46 px
			// above y_end to leave room for the time and date labels under it.
			applet.gg.drawLine(applet.x_start,applet.y_end-46,applet.x_end,applet.y_end-46);
			applet.gg.drawLine(applet.x_start+6,applet.y_start,applet.x_start+6,applet.y_end);
	
			applet.gg.drawLine(applet.x_start,applet.y_end-45,applet.x_end,applet.y_end-45);
			applet.gg.drawLine(applet.x_start+7,applet.y_start,applet.x_start+7,applet.y_end);
	
			int my_y_px;
			long my_step_px;
			float my_val;
			float my_step_val;
			float my_val1;
			FontMetrics fm= applet.gg.getFontMetrics();
	
			// Digital scale: for each series k, gridlines and white-backed labels at level 2k
			// (OFF) and 2k+1 (ON); these are drawn whether or not the grid is enabled.
			if(applet.graphsDigital) {
				for(my_val=0; my_val < applet.valuesDisplayed*2; my_val+=2) {
					my_y_px=(int)(applet.y_end-(applet.y_end-applet.y_start)*(my_val-applet.disp_start_y)/
							Math.abs(applet.disp_end_y-applet.disp_start_y));
					
					applet.gg.setColor(Color.lightGray);
					applet.gg.drawLine(applet.x_start+9,my_y_px,applet.x_end,my_y_px);
					applet.gg.setColor(Color.white);
					applet.gg.fillRect(applet.x_start+9,my_y_px-14,30,14);
					applet.gg.setColor(Color.black);
					applet.gg.drawLine(applet.x_start+4,my_y_px,applet.x_start+9,my_y_px);
					applet.gg.drawString("OFF",applet.x_start+10,my_y_px-3);

					my_y_px=(int)(applet.y_end-(applet.y_end-applet.y_start)*(my_val+1-applet.disp_start_y)/
							Math.abs(applet.disp_end_y-applet.disp_start_y));
					applet.gg.setColor(Color.lightGray);
					applet.gg.drawLine(applet.x_start+9,my_y_px,applet.x_end,my_y_px);
					applet.gg.setColor(Color.white);
					applet.gg.fillRect(applet.x_start+9,my_y_px-14,30,14);
					applet.gg.setColor(Color.black);
					
					applet.gg.drawLine(applet.x_start+4,my_y_px,applet.x_start+9,my_y_px);
					applet.gg.drawString("ON",applet.x_start+10,my_y_px-3);
				}
			}
			else {
				// Analog scale: twelve equal steps starting one step above disp_start_y. A view of
				// 0..120 gives step 10 and labels at 10, 20 and so on.
				my_step_val=(applet.disp_end_y-applet.disp_start_y)/12;

				// A zero step, from a view with equal ends, would leave the loop counter unchanged
				// forever, so the scale is skipped then.
				if(my_step_val!=0)
					for(my_val=applet.disp_start_y+my_step_val; my_val<=applet.disp_end_y; my_val+=my_step_val) {
						my_y_px=(int)(applet.y_end-(applet.y_end-applet.y_start)*(my_val-applet.disp_start_y)/
								Math.abs(applet.disp_end_y-applet.disp_start_y));
	
						if(applet.isGrid) {
							applet.gg.setColor(Color.lightGray);
							applet.gg.drawLine(applet.x_start+9,my_y_px,applet.x_end,my_y_px);
							applet.gg.setColor(Color.black);
							}
						// Rounds the label to two decimals: 12.3456 becomes 1234.56, rounds to
						// 1235, then 12.35.
						my_val1=Math.round(my_val*100);
						my_val1=my_val1/100;
						String my_legend=String.valueOf(my_val1);
						
						applet.gg.drawLine(applet.x_start+4,my_y_px,applet.x_start+9,my_y_px);
						applet.gg.setColor(Color.white);
						applet.gg.fillRect(applet.x_start+9,my_y_px-15,fm.stringWidth(my_legend)+2,13);
						applet.gg.setColor(Color.black);
						applet.gg.drawString(my_legend,applet.x_start+10,my_y_px-4);
					}
				}
			// Time ticks every stepLong after disp_start_x and before disp_end_x, about seven per
			// view; each gets a short mark on the axis and, with the grid on, a full-height line.
			for(my_step_px=applet.disp_start_x+stepLong; my_step_px<applet.disp_end_x; my_step_px+=stepLong) {
				String my_legend;
				int my_x_px;
				my_x_px=(int)((applet.x_end-applet.x_start)*(my_step_px-applet.disp_start_x)/
						Math.abs(applet.disp_end_x-applet.disp_start_x)+applet.x_start);
				applet.gg.drawLine(my_x_px,applet.y_end-46-2,my_x_px,applet.y_end-46+2);
				
				if(applet.isGrid) {
					applet.gg.setColor(Color.lightGray);
					applet.gg.drawLine(my_x_px,applet.y_end,my_x_px,applet.y_start);
					applet.gg.setColor(Color.black);
					}
				
				// createMyDate returns the time, a space and the date, so substring(9) is the
				// date; it is drawn only where it differs from the previous tick's date.
				my_legend=applet.createMyDate(my_step_px).substring(9);
				if(!my_legend.equals(myDate1)) {
					applet.gg.drawString(my_legend,my_x_px-33,applet.y_end-24);
					myDate1=my_legend;				
				}
				// When the visible data of series 0 spans more than an hour, the time label drops
				// the seconds (characters 0..4), otherwise it shows hours, minutes and seconds.
				if(applet.dati_x[0][i_max]-applet.dati_x[0][i_start]>60*60*1000) {
					applet.gg.drawString(applet.createMyDate(my_step_px).substring(0,5),my_x_px-17,applet.y_end-46+12);
				}
				else {
					applet.gg.drawString(applet.createMyDate(my_step_px).substring(0,8),my_x_px-20,applet.y_end-46+12);
				}
				}
//	--------
			if(applet.md_draw) {
				// The rubber band's corners are ordered locally so drawRect gets a non-negative
				// width and height, leaving the stored corners as they are.
				int t_x,t_y;
				int my_x, my_y;
				my_x=applet.md_x;
				my_y=applet.md_y;

				t_x=applet.md_act_x;
				t_y=applet.md_act_y;
				
				if(t_x<my_x) {
					int tmp=my_x;
					my_x=t_x;
					t_x=tmp;
				}

				if(t_y<my_y) {
					int tmp=my_y;
					my_y=t_y;
					t_y=tmp;
				}

				applet.gg.drawRect(my_x, my_y, t_x-my_x, t_y-my_y);
			}

//	--------				
			if(applet.isCross && !applet.isPrinting) {

				// The horizontal crosshair uses the pointer row directly; the vertical one is
				// placed from act_mouse_x in time, so it follows that instant when the range
				// changes.
				if(applet.mousePosY!=-1) applet.gg.drawLine(applet.x_start,applet.mousePosY,applet.x_end,applet.mousePosY);
				if(applet.mousePosX!=-1) {
					int my_curX;
					
					my_curX=(int)(((float)(applet.act_mouse_x-applet.disp_start_x)/(applet.disp_end_x-applet.disp_start_x))*
											(applet.x_end-applet.x_start)+applet.x_start);
					applet.gg.drawLine(my_curX,applet.y_start,my_curX,applet.y_end);
				}
				}
			
			// On paper, a title line goes above the plot and a grey legend box at the top right,
			// 15 px per series plus 6, with each label in its own foreground colour.
			if(applet.isPrinting) {
				applet.gg.setColor(Color.black);
				applet.gg.drawString(applet.sysname+" - "+applet.sysdesc+" - "+
						applet.dispName+" "+applet.AppTitle,100,applet.y_start-10);
				applet.gg.setColor(Color.lightGray);
				applet.gg.fillRect(applet.x_end-160,applet.y_start-10-1,160,
						applet.valuesDisplayed*15+4+2);
				for(i=0; i<applet.valuesDisplayed; i++) {
					applet.gg.setColor(applet.dati_legenda[i].getForeground());
					applet.gg.drawString(applet.dati_legenda[i].getText(),applet.x_end-160+5
							,applet.y_start-10+(i+1)*15);
				}
				}
			
			// The printed image is rebuilt from the buffer's pixel source through a plain
			// ImageFilter, which passes pixels through unchanged.
			if(applet.isPrinting) {
				ImageFilter imagef= new ImageFilter();
				FilteredImageSource prod=new FilteredImageSource(
						applet.buffer.getSource(),imagef);
				applet.buffer=Toolkit.getDefaultToolkit().createImage(prod);				
				}

		    // Only this copy reaches the screen or page; all drawing above went into the buffer.
		    g.drawImage(applet.buffer, 0, 0, this);
					
			// init creates the legend dialog unable to take focus; the first paint lets it take
			// focus from then on.
			applet.legendaWin.setFocusableWindowState(true);
			} // of update
			
			
			
			
			/**
			 * A click either applies the dragged rectangle, when one with non-zero width and
			 * height exists, or zooms around one of nine areas of the plot.
			 */
			public void mouseClicked(MouseEvent e) {
				int my_howmuch=1;
				
				// The click that gave the window focus is swallowed once.
				if(applet.justGotFocus) {
					applet.justGotFocus=false;
					return;
				}
				if(applet.repeatedJust) {
					applet.repeatedJust=false;
					return;
				}
				// Ctrl triples the zoom step, from 1% to 3% of the span per side.
				if((e.getModifiers() & InputEvent.CTRL_MASK) != 0) my_howmuch=3;
				// The rectangle applies only when the click lands inside it; a click elsewhere
				// just drops it at the end of this method.
				if(applet.md_draw && applet.md_x!=applet.md_act_x && applet.md_y!=applet.md_act_y) {
					int tmp;
					// Orders the stored corners so md_x/md_y is top-left and md_act_x/md_act_y
					// bottom-right, for the hit test and the conversions that follow.
					if(applet.md_x>applet.md_act_x) {
						tmp=applet.md_act_x;
						applet.md_act_x=applet.md_x;
						applet.md_x=tmp;
					}
					
					if(applet.md_y>applet.md_act_y) {
						tmp=applet.md_act_y;
						applet.md_act_y=applet.md_y;
						applet.md_y=tmp;
					}
					
					if(e.getX()>=applet.md_x && e.getX()<=applet.md_act_x &&
							e.getY()>=applet.md_y && e.getY()<=applet.md_act_y) {
						
						long my_ox, my_ox1;
						// Pixel to time, the inverse of update's mapping. With x 0..400 and a view
						// 0..800,000 ms, column 100 gives 100*800000/400 = 200,000.
						my_ox=((long)(applet.md_x-applet.x_start))*(applet.disp_end_x-applet.disp_start_x)/
								(applet.x_end-applet.x_start)+applet.disp_start_x;
						my_ox1=((long)(applet.md_act_x-applet.x_start))*(applet.disp_end_x-applet.disp_start_x)/
								(applet.x_end-applet.x_start)+applet.disp_start_x;
						
						
						float my_oy, my_oy1;
						// Pixel to value, then negated: value = disp_start_y +
						// (y_end-row)*range/height. With rows 0..400 and a view 0..100, row 100
						// gives (100-400)*100/400 - 0 = -75, so 75. The top edge gives the larger
						// value and becomes disp_end_y.
						my_oy=(applet.md_y -applet.y_end)*
									  (applet.disp_end_y-applet.disp_start_y)/(applet.y_end-applet.y_start)-applet.disp_start_y;
						my_oy=-my_oy;
						my_oy1=(applet.md_act_y -applet.y_end)*
								(applet.disp_end_y-applet.disp_start_y)/(applet.y_end-applet.y_start)-applet.disp_start_y;
						my_oy1=-my_oy1;
						
						// A rectangle that collapses to a single time or a single value is
						// ignored.
						if(my_ox1!=my_ox && my_oy1!=my_oy) {
							applet.disp_start_x=my_ox;
							applet.disp_end_x=my_ox1;
							applet.disp_start_y=my_oy1;
							applet.disp_end_y=my_oy;

							// When synced the local range is set and also sent with code 's'; dsy
							// and dey of zero match setExtremes' rule for leaving the y range
							// unchanged.
							if(applet.isSynced) {
								applet.commObj.dsx=applet.disp_start_x;
								applet.commObj.dex=applet.disp_end_x;
								applet.commObj.dsy=0;
								applet.commObj.dey=0;

								applet.comm.setText("s");
							}
							} // of not-null values
						applet.md_draw=false;
						applet.mustBeRepaintedAll=true;
						repaint();
						}
					}
				else {
					// Example with a 400x400 plot: a click at (350, 50) is not below row 133, so
					// the row adds 0; it is past columns 133 and 266, so the column adds 2, giving
					// area 2, the top right.
					int my_area_code=0;
	// area code 0..8, row by row over a 3x3 grid of the drawing area
	
					if(e.getY()>(applet.y_end-applet.y_start)/3) {
						my_area_code+=3;
						if(e.getY()>2*(applet.y_end-applet.y_start)/3) my_area_code+=3;
						}
					if(e.getX()>(applet.x_end-applet.x_start)/3) {
						my_area_code++;
						if(e.getX()>2*(applet.x_end-applet.x_start)/3) my_area_code++;
						}
					
					// The left button zooms in and any other button zooms out; when synced, the
					// command 'i' or 'o' with the step and area code is sent instead of zooming
					// locally.
					if((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
						if(applet.isSynced)	applet.comm.setText("i"+my_howmuch+" "+my_area_code);
						   else applet.zoomin(my_howmuch,my_area_code);
						else
						if(applet.isSynced)	applet.comm.setText("o"+my_howmuch+" "+my_area_code);
							else applet.zoomout(my_howmuch,my_area_code);
					}				
				// Any click ends the rubber band.
				applet.md_draw=false;
				}
			/**
			 * Tracks the pointer; with the crosshair on, the position and its time are sent with
			 * code 'k' on every move, and with focus the title shows the time and value under the
			 * pointer.
			 */
			public void mouseMoved(MouseEvent e) {
				applet.mousePosX=e.getX();
				applet.mousePosY=e.getY();
				calActPos(e.getX(),e.getY());
				if(applet.isCross) {
					applet.commObj.mouse_x=applet.mousePosX;
					applet.commObj.mouse_y=applet.mousePosY;
					applet.commObj.mouse_x_time=applet.act_mouse_x;
					applet.commObj.my_id=applet.my_index;
					
					applet.comm.setText("k");
					repaint();
				}

				String my_b=" ";
				
				// An act_mouse_x of 0 is treated as no position yet.
				if(applet.focusPresent && applet.act_mouse_x!=0) {
					if(applet.graphsDigital) {
						my_b=applet.createMyDate(applet.act_mouse_x)+" ";
						// A digital reading names a level only near it: (int)(y*10)%20==0 holds
						// for y from 2k up to 2k+0.1, so y = 2.05 reads OFF; the same test on y-1
						// gives ON, so y = 3.05 reads ON. Other heights show only the time.
						if(((int)(applet.act_mouse_y*10))%20==0) my_b=my_b+"OFF";
							else if(((int)((applet.act_mouse_y-1)*10))%20==0) my_b=my_b+"ON";
						}
					else {
						// Analog reading: time, value rounded to two decimals and the common unit.
						my_b=applet.createMyDate(applet.act_mouse_x)+"  "+
						Math.round(applet.act_mouse_y*100)/100.0f+" "+applet.graphsUM;
					}
					// While a rectangle is being dragged the title keeps the span readout from
					// mouseDragged.
					if(!applet.md_draw) applet.setTitle(applet.coTitle+"    "+my_b);
					}
				}

			/**
			 * Pixel to data coordinates, with the same formulas as a rectangle click.
			 */
			public void calActPos(int x, int y) {
				applet.act_mouse_x=((long)(x-applet.x_start))*(applet.disp_end_x-applet.disp_start_x)/
									(applet.x_end-applet.x_start)+applet.disp_start_x;
				applet.act_mouse_y=(y-applet.y_end)*
						  (applet.disp_end_y-applet.disp_start_y)/(applet.y_end-applet.y_start)-
						  (applet.disp_start_y);
				applet.act_mouse_y=-applet.act_mouse_y;
				}
			
				/**
				 * Dragging moves the rectangle's free corner, shows its time span and value
				 * difference in the title, and copies the span's hours and minutes into the
				 * averaging dialog's period fields.
				 */
				public void mouseDragged(MouseEvent e)	{
					applet.repeatedZoom=false;	
					calActPos(e.getX(),e.getY());
					applet.md_act_x=e.getX();
					applet.md_act_y=e.getY();
					

					if(applet.md_draw) { 
						int t_x,t_y,t_w,t_h;
						t_x=applet.md_x;
						t_y=applet.md_y;
						t_w=applet.md_act_x; 
						t_h=applet.md_act_y; 
						
						if(t_w<t_x) {
							int tmp=t_x;
							t_x=t_w;
							t_w=tmp;
						}

						if(t_h<t_y) {
							int tmp=t_y;
							t_y=t_h;
							t_h=tmp;
						}
						
						long ddd_s, ddd_e;
						ddd_s=((long)(t_x-applet.x_start))*(applet.disp_end_x-applet.disp_start_x)/
										(applet.x_end-applet.x_start)+applet.disp_start_x;
						ddd_e=((long)(t_w-applet.x_start))*(applet.disp_end_x-applet.disp_start_x)/
										(applet.x_end-applet.x_start)+applet.disp_start_x;
						
						applet.lastRectStart=ddd_s;
						applet.lastRectEnd=ddd_e;
						// Span in whole hours and leftover minutes: 5,430,000 ms is 5430 s, 1 h
						// and (5430-3600)/60 = 30 min, shown as "1h 30min"; under an hour only the
						// minutes appear.
						long diff_sec=(ddd_e-ddd_s)/1000;
						long diff_ore=diff_sec/60/60;
						long diff_min=(diff_sec-diff_ore*60*60)/60;
						
						String str_orario="";
						if(diff_ore>0) str_orario=str_orario+diff_ore+"h ";
						str_orario=str_orario+diff_min+"min";
						
						float my_oy, my_oy1;
						my_oy=(t_y -applet.y_end)*
									  (applet.disp_end_y-applet.disp_start_y)/(applet.y_end-applet.y_start)-applet.disp_start_y;
						my_oy=-my_oy;
						my_oy1=(t_h -applet.y_end)*
								(applet.disp_end_y-applet.disp_start_y)/(applet.y_end-applet.y_start)-applet.disp_start_y;
						my_oy1=-my_oy1;
						// Value difference from the rectangle's bottom edge to its top edge.
						float differenza=my_oy-my_oy1;
						
						String str_units=Math.round(differenza*100)/100.0f+" "+applet.graphsUM;
						
						// Prefills the averaging period so that medieDo can average over the
						// dragged duration.
						applet.medie_minInt.setText(""+diff_min);
						applet.medie_hourInt.setText(""+diff_ore);

						String str_tot=applet.createMyDate(ddd_s)+" <-> "+applet.createMyDate(ddd_e)+" ("+str_orario+" , "+str_units+")";
						
						applet.setTitle(applet.coTitle+"    "+str_tot);
						}
					applet.mustBeRepaintedAll=true;
					repaint();
					}
				/**
				 * A press clears the ignore-click flag, computes the press area, starts the repeat
				 * thread and, if no rectangle is in progress, anchors a new one at the pointer.
				 */
				public void mousePressed(MouseEvent e) {
					if(applet.justGotFocus) {
						applet.justGotFocus=false;
						}
					applet.repeatedJust=false;
					applet.repeatedZoom=true;
					applet.repeatedMouse=true;
					// Presses without the left button stop the repeat thread at its first check.
					if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) applet.repeatedMouse=false;

					quadrant=0;
					if(e.getY()>(applet.y_end-applet.y_start)/3) {
						quadrant+=3;
						if(e.getY()>2*(applet.y_end-applet.y_start)/3) quadrant+=3;
						}
					if(e.getX()>(applet.x_end-applet.x_start)/3) {
						quadrant++;
						if(e.getX()>2*(applet.x_end-applet.x_start)/3) quadrant++;
						}

					// Loops while repeatedMouse holds, at most nine times (duration starts at ten
					// intervals and the loop runs while it exceeds one), repainting before each
					// sleep; a press whose modifiers are exactly the right button clears
					// repeatedZoom instead of repainting.
					applet.repeatedThread=new Thread() { 
						public void run() {
							int my_int_click;
							int my_duration;
							
							if((((e.getModifiers() & InputEvent.CTRL_MASK) != 0)))
									my_int_click=applet.REPEATED_CLICK_TIME_FIRST; else
										my_int_click=applet.REPEATED_CLICK_TIME;

							my_duration=10*my_int_click;
							
							while(check() && (my_duration > my_int_click)) {
								if(e.getModifiers() == InputEvent.BUTTON3_MASK)
									 applet.repeatedZoom=false;
								else repaint();

								try {
									sleep(my_int_click); 
								}
								catch(Exception e1) { }
								my_duration=my_duration-my_int_click;
							}
						}

						public boolean check() {
							return applet.repeatedMouse;
							}
					};
					
			applet.repeatedThread.start();

					
					// A press while a rectangle is active keeps its anchor, so the next drag
					// reshapes the same rectangle.
					if(!applet.md_draw) {
						applet.md_x=e.getX();
						applet.md_y=e.getY();
						applet.md_act_x=applet.md_x;
						applet.md_act_y=applet.md_y;
						applet.md_draw=true;
					}
				}
				
				/**
				 * Release stops repeated zooming and, when repeatedJust is set, drops the
				 * rectangle.
				 */
				public void mouseReleased(MouseEvent e)	{
					applet.repeatedZoom=false;	
					if(applet.repeatedJust) {
						applet.md_draw=false;
						}
					repaint();
					applet.mustBeRepaintedAll=true;
					} 
				public void mouseExited(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}				
			}

			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {} 
			/**
			 * Arrow keys pan by 10% of the view; left and right send 'l' or 'r' when synced, while
			 * up and down always pan locally.
			 */
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode()==KeyEvent.VK_LEFT) {
					if(isSynced) comm.setText("l");else sl();
					}
				else if(e.getKeyCode()==KeyEvent.VK_RIGHT) {
					if(isSynced) comm.setText("r");	else sr();
					}
					 else if(e.getKeyCode()==KeyEvent.VK_DOWN) {
						 sd();
						}
					 	else if(e.getKeyCode()==KeyEvent.VK_UP) {
					 		su();
							}
				repaint();
				}

	/**
	 * Applies a range from outside or from reset; sy and ey both 0 mean keep the current y range,
	 * which is how time-only ranges are passed.
	 */
	public void setExtremes(long sx, long ex, float sy, float ey) {
		disp_start_x=sx;
		disp_end_x=ex;
		if(!(sy==0 && ey==0)) { 
			disp_start_y=sy;
			disp_end_y=ey;
			}
		mustBeRepaintedAll=true;
		repaint();
	}
	
	/**
	 * Pans left by 10% of the span; if that would start before min_x nothing moves, so the view
	 * stops short of the data start rather than clamping. A span of 1,000,000 ms gives an offset
	 * of 100,000.
	 */
	public void sl() {
		long offset;
		offset=(long)((disp_end_x-disp_start_x)*0.1f);
		if(disp_start_x-offset>=min_x) {
			disp_start_x=disp_start_x-offset;
			disp_end_x=disp_end_x-offset;
			}
		mustBeRepaintedAll=true;
		repaint();
		}
	
	/**
	 * Pans right by 10% only if the end stays within max_x.
	 */
	public void sr() {
		long offset;

		offset=(long)((disp_end_x-disp_start_x)*0.1f);
		if(disp_end_x+offset<=max_x) {
			disp_start_x=disp_start_x+offset;
			disp_end_x=disp_end_x+offset;
			}
		mustBeRepaintedAll=true;
		repaint();
		}

	/**
	 * Shifts the y range down by 10% of its height with no limit; su shifts it up the same way.
	 */
	public void sd() {
		float offset;
		offset=(disp_end_y-disp_start_y)*0.1f;
		disp_start_y=disp_start_y-offset;
		disp_end_y=disp_end_y-offset;
		mustBeRepaintedAll=true;
		repaint();
	}

	public void su() {
		float offset;
		offset=(disp_end_y-disp_start_y)*0.1f;
		disp_start_y=disp_start_y+offset;
		disp_end_y=disp_end_y+offset;
		mustBeRepaintedAll=true;
		repaint();
	}
	
	/**
	 * Maps a colour box index to a fill colour; 0 and any index past 8 give null, which update
	 * takes as leaving that band unfilled.
	 */
	public Color decodeColor(int color) {
		switch(color) {
			case 0: return null;
			case 1: return new Color(0x7777FF);
			case 2: return new Color(0xFFFF77);
			case 3: return new Color(0xFF7777);
			case 4: return new Color(0xFFAFAF);
			case 5: return new Color(0x77FF77);
			case 6: return new Color(0xFFC877);
			case 7: return new Color(0xFF77FF);
			case 8: return new Color(0x77FFFF);
			}
		return null;
	}
	
	/**
	 * Builds the window and parses the samples of every channel whose seqs entry equals
	 * conf_select_sub into series 0, 1 and on, up to ten. conf_data_str holds one sample string
	 * per index, in the slash format when dataType is 3000 and in fixed columns otherwise. It then
	 * sets the data extremes, the initial view with a margin, the legend dialog and the reset
	 * range.
	 */
	public void init(TextArea comm, MultiGraph.commObject commObj,
			String[] conf_data_str, int conf_data_count, Color[] conf_data_color, int conf_select_dis,
			int[] dataIndex, boolean graphsDigital2, int digitalChannelToRead,
			String[] legends, String[] ums,
			int[] seqs, int conf_select_sub, int dataType,
			String myTimeZone, int param_lang,
			int[] binValue, String dispName1, int _dispNr, int dateType1, 
			int conf_data_count_tot, String sysname, String sysdesc, int x_page_ratio, int y_page_ratio, int _my_index) {
			int i,j;
			
			// graphsDigital is set before init_local, which adds the averaging and threshold items
			// only for analog plots.
			this.graphsDigital=graphsDigital2;
			
			// The three band-colour boxes share entries 56..64, so a selected index goes straight
			// to decodeColor.
			sepColor1= new JComboBox();
			sepColor1.addItem(multiRef.langStrings[56]);
			sepColor1.addItem(multiRef.langStrings[57]);
			sepColor1.addItem(multiRef.langStrings[58]);
			sepColor1.addItem(multiRef.langStrings[59]);
			sepColor1.addItem(multiRef.langStrings[60]);
			sepColor1.addItem(multiRef.langStrings[61]);
			sepColor1.addItem(multiRef.langStrings[62]);
			sepColor1.addItem(multiRef.langStrings[63]);
			sepColor1.addItem(multiRef.langStrings[64]);

			sepColor2= new JComboBox();
			sepColor2.addItem(multiRef.langStrings[56]);
			sepColor2.addItem(multiRef.langStrings[57]);
			sepColor2.addItem(multiRef.langStrings[58]);
			sepColor2.addItem(multiRef.langStrings[59]);
			sepColor2.addItem(multiRef.langStrings[60]);
			sepColor2.addItem(multiRef.langStrings[61]);
			sepColor2.addItem(multiRef.langStrings[62]);
			sepColor2.addItem(multiRef.langStrings[63]);
			sepColor2.addItem(multiRef.langStrings[64]);

			sepColor3= new JComboBox();
			sepColor3.addItem(multiRef.langStrings[56]);
			sepColor3.addItem(multiRef.langStrings[57]);
			sepColor3.addItem(multiRef.langStrings[58]);
			sepColor3.addItem(multiRef.langStrings[59]);
			sepColor3.addItem(multiRef.langStrings[60]);
			sepColor3.addItem(multiRef.langStrings[61]);
			sepColor3.addItem(multiRef.langStrings[62]);
			sepColor3.addItem(multiRef.langStrings[63]);
			sepColor3.addItem(multiRef.langStrings[64]);


			sepError= new JDialog(this,multiRef.langStrings[65]);
			sepError.setBackground(Color.white);
			sepError.setBounds(screenSize.width/2-260,screenSize.height/2-50,520,100);
			sepError.getContentPane().setBackground(blu_scuro);
			sepError.getContentPane().setForeground(Color.black);
			GridLayout l2= new GridLayout(0,1);
			sepError.getContentPane().setLayout(l2);
			sepError.getContentPane().add(new JLabel(multiRef.langStrings[66],SwingConstants.CENTER));
			JPanel p2= new JPanel();
			JButton cancel_sepError;
			cancel_sepError= new JButton(multiRef.langStrings[3]);
			p2.setBackground(blu_scuro);
			cancel_sepError.addActionListener(this);
			cancel_sepError.setActionCommand("clsep");
			p2.add(cancel_sepError);
			sepError.getContentPane().add(p2);
			
			// The frame listens to its own keys; keyPressed pans.
			this.addKeyListener(this);
			
			// Averaging modes by index: 0 a flat level over each period, 1 a line through period
			// midpoints, 2 the mean over the dragged rectangle; itemStateChanged disables the
			// period fields for mode 2.
			medie_intType.addItem(multiRef.langStrings[53]);
			medie_intType.addItem(multiRef.langStrings[54]);
			medie_intType.addItem(multiRef.langStrings[55]);
			medie_intType.addItemListener(this);
			setBackground(Color.white);

			this.my_index=_my_index;
			
			this.x_page_ratio=x_page_ratio;
			this.y_page_ratio=y_page_ratio;
			
			this.sysname=sysname;
			this.sysdesc=sysdesc;
			
			this.dateType=dateType1;
			
			// Month-first order swaps the texts of entries 26 and 27 in the shared langStrings
			// array before init_local builds the manual scale labels from them.
			if(this.dateType==1) {
				multiRef.langStrings[26]= multiRef.langStrings[40];
				multiRef.langStrings[27]= multiRef.langStrings[41];
				}

			this.dispName=dispName1;
			this.param_lang=param_lang;
			this.commObj=commObj;
			
			// init_local needs graphsDigital and dispName set above, and builds the DrawArea and
			// dialogs that the rest of init and the first paint rely on.
			init_local();
			
			this.timezone=myTimeZone;
			// Summer and winter abbreviations of a zone are replaced by a single other ID before
			// lookup.
			if(this.timezone.equals("CET") || this.timezone.equals("CEST")) this.timezone="ECT";
			if(this.timezone.equals("MDT")) this.timezone="MST";
			if(this.timezone.equals("EDT")) this.timezone="EST";
			System.err.println("Timezone requested is: "+this.timezone);
			// getTimeZone gives GMT for a zone it does not know
			if(TimeZone.getTimeZone(this.timezone).getID().equals("GMT") && !this.timezone.equals("GMT")) {
				// An unknown ID is replaced by the default zone's ID rather than left to format as
				// GMT.
				this.timezone=TimeZone.getDefault().getID();
				System.err.println("Timezone requested is unknown!");
				}
			
			this.comm=comm;
			
			float val_y=0.0f;
			int extra_tab=0;
			int bar_count=0;
		
			// Walks channels in configuration order; each match becomes the next series, stopping
			// once ten are filled.
			for(j=0 ; j < conf_data_count_tot && valuesDisplayed < MAX_VALUES_DISPLAYED; j++) {
					if(seqs[j]==conf_select_sub) { // equips ok
						// For data types 300 and 500 the value column starts just after the
						// (dataIndex[j]+2)th '|' in the first sample string. In
						// "1111111111|1|023.45|" with dataIndex 0, the second bar is at 12, so
						// extra_tab is 13 and the value is the six characters 13..18.
						if(dataType==300 || dataType==500) {
							bar_count=0;
							for(i=0 ; i <conf_data_str[0].length(); i++) {
								if(conf_data_str[0].charAt(i)== '|') {
									bar_count++;
									
									if(bar_count == dataIndex[j]+2)
									{
										extra_tab=i+1;
										break;
									}
								}
							}
						}
						
						if(seqs[j]== conf_select_sub) { // channel ok
							dati_color[valuesDisplayed]=conf_data_color[j];
							// Each series counts its own points, so pnt_read ends as the last
							// series' count.
							pnt_read=0;
							for(i=0; i<conf_data_count;i++)
								if(conf_data_str[i]!=null && !conf_data_str[i].equals("") && !conf_data_str[i].equals("LOADOK")) {
								if(dataType== 3000) // new style data
								{
									try
									{
										String bin_value="0";
										// Slash format: seconds, a validity flag string, then
										// values. For "100/010/12.5/7.0" the time is 100,000 ms
										// and, with dataIndex 1, one value is skipped and 7.0 is
										// read.
										StringTokenizer tt= new StringTokenizer(conf_data_str[i],"/");

										dati_x[valuesDisplayed][i]=Long.parseLong(tt.nextToken())*1000;
										String valid=tt.nextToken();
										
										// Digital channels take the last token as a bit string and
										// read the character at binValue[j]; "1" gives level 2k+1
										// for series k and anything else 2k.
										if(graphsDigital)
										{
											/* digital values */
											while(tt.hasMoreTokens())
											{
												bin_value = tt.nextToken();
											}
											
											int start = binValue[j];
		
											String value = bin_value.substring(start,start+1);
		
											if (value.equals("1"))
											{
												val_y= 1 + valuesDisplayed * 2;
											}
											else
											{
												val_y= valuesDisplayed * 2;
											}
										}
										else
										{
											/* analog values */
											for (int k =0 ; k< dataIndex[j] ; k++)
												tt.nextToken();
											val_y= Float.valueOf(tt.nextToken());
										}
										// Flag characters are checked in the order first, third,
										// second: a first "1" marks the previous point with code 2
										// (from the third point on), a third "1" marks this point
										// 3, a second "1" marks it 1.
										dati_valid[valuesDisplayed][i]=0;
										if(valid.substring(0,1).equals("1")) {
											if(i>1) dati_valid[valuesDisplayed][i-1]=2;
											}
										else if(valid.substring(2,3).equals("1")) {
												dati_valid[valuesDisplayed][i]=3;
											}
										else if(valid.substring(1,2).equals("1")) {
												dati_valid[valuesDisplayed][i]=1;
												}
									}
									catch(Exception e)
									{
										// A malformed sample is reported on standard error and
										// parsing goes on with the remaining steps.
										System.err.println(e);
									}
								}
								else
								{
									
									/* old style data */
									if(graphsDigital) {
										/* digital values */
										int start = extra_tab;
										// Fixed-column digital value: the single digit at
										// extra_tab, non-zero meaning ON at level 2k+1.
										String value = conf_data_str[i].substring(start,start+1);
										int value_int = Integer.parseInt(value, 10); 
										
										if (value_int!=0) 
											val_y=1 + valuesDisplayed*2;
										else
											val_y=0 + valuesDisplayed*2;
									}
									else 
										/* analog values */
										val_y= Float.valueOf(conf_data_str[i].substring(extra_tab,extra_tab+6));
									
									// Fixed columns: the first ten characters are seconds; the
									// character after the first '|' is the status, where 1 sets
									// code 0, 2 and 3 mark the previous point 1 and 2, and 4 marks
									// this point 3.
									dati_x[valuesDisplayed][i]=Long.parseLong(conf_data_str[i].substring(0,10))*1000;
									int total_tab=0;
									int from=( conf_data_str[i]).indexOf("|");
									total_tab=from+1;
									if(conf_data_str[i].substring(total_tab,total_tab+1).equals("1")) dati_valid[valuesDisplayed][i]=0;
									else if(conf_data_str[i].substring(total_tab,total_tab+1).equals("2")) {
										if(i>0) dati_valid[valuesDisplayed][i-1]=1;
											 }
									else if(conf_data_str[i].substring(total_tab,total_tab+1).equals("3")) {
										if(i>0) dati_valid[valuesDisplayed][i-1]=2;
										}
									else if(conf_data_str[i].substring(total_tab,total_tab+1).equals("4")) dati_valid[valuesDisplayed][i]=3;
								}
								
								dati_y[valuesDisplayed][i]=val_y;
								// The first point of the first series seeds the y extremes and,
								// for analog plots, the unit used in readouts.
								if(i==0 && valuesDisplayed==0) {
										min_y=val_y;
										max_y=val_y;
										if(!graphsDigital) graphsUM=ums[j]; 
								}
								
								// max_x grows over all series; min_x is taken afterwards from
								// series 0 alone.
								if (dati_x[valuesDisplayed][i]>max_x) max_x=dati_x[valuesDisplayed][i];
								if(dati_y[valuesDisplayed][i]<min_y) min_y=dati_y[valuesDisplayed][i];
								if(dati_y[valuesDisplayed][i]>max_y) max_y=dati_y[valuesDisplayed][i];
								pnt_read++;
								}
								valuesDisplayed++;
						}
				}
			}
				
				// The view starts at series 0's first time and ends at the latest time of any
				// series.
				min_x=dati_x[0][0];
				disp_start_x=min_x;
				disp_end_x=max_x;
				
				float my_delta;
				
				// Digital views get 1.5 levels of margin; analog views 14% of the value span each
				// side, with 0.3 used for flat data. Values 10..20 give 8.6..21.4.
				if(graphsDigital) {
					disp_start_y=(float) (min_y-1.5);
					disp_end_y=(float) (max_y+1.5);
					}
				else {
					my_delta= max_y-min_y;
					if(my_delta==0) my_delta=0.3f;
					disp_start_y=(float)(min_y-my_delta*0.14);
					disp_end_y=(float)(max_y+my_delta*0.14);
					}
				

				Rectangle r = getBounds();
				legendaWin = new JDialog(this,AppTitle);
				// A dialog that cannot take focus leaves keyboard focus with the plot when shown;
				// update enables focus on the first paint.
				legendaWin.setFocusableWindowState(false);
				legendaWin.getContentPane().setLayout(new GridLayout(valuesDisplayed,1));
				legendaWin.setBackground(Color.white);
				int total_show=0;
				int last_j=conf_data_count_tot-1;

				// Counts matching channels over the whole configuration.
				for(j=conf_data_count_tot-1 ; j >= 0 ; j--)
					 {
					 	if(seqs[j]==conf_select_sub) total_show++;
					 }
				
				// drop the last channels until at most MAX_VALUES_DISPLAYED remain
				while(total_show > MAX_VALUES_DISPLAYED)
				{
					total_show = 0;
					last_j--;
					
					for(i=last_j ; i >= 0 ; i--)
					{
					 	if(seqs[i]==conf_select_sub) total_show++;
					}
				}		
					
				// Labels are filled from the last kept channel downwards, so dati_legenda[0] is
				// the last series and the order is reversed against dati_color; save, load and the
				// averaging dialog all index legends reversed to match.
				for(j=last_j, total_show=0 ; j >= 0 && total_show < MAX_VALUES_DISPLAYED; j--)
				{
					if(seqs[j]==conf_select_sub) {
						JLabel new_Legenda;
						
						if(graphsDigital)
							new_Legenda= new JLabel(legends[j]);
						else {
							new_Legenda= new JLabel(legends[j]+" ("+ums[j]+")");
							// Channels with differing units set the readout unit to "???".
							if(!graphsUM.equals(ums[j])) graphsUM="???";
							}
						new_Legenda.setHorizontalAlignment(SwingConstants.CENTER);
						new_Legenda.setForeground(conf_data_color[j]);
						new_Legenda.setBackground(Color.white);
						new_Legenda.setOpaque(true);
						dati_legenda[total_show]=new_Legenda;
						legendaWin.getContentPane().add(new_Legenda);
						total_show++;
						}
				}
				
				// The legend sits 150 px wide against the frame's right edge, 32 px plus 28 per
				// series tall.
				legendaWin.setBounds(r.x+r.width-150,r.y+50,150,32+28*valuesDisplayed);
				legendaWin.setResizable(false);
				legendaWin.addWindowListener(this);
				this.requestFocus();
				// The starting view is kept for the reset item.
				orig_sx=disp_start_x;
				orig_ex=disp_end_x;
				orig_sy=disp_start_y;
				orig_ey=disp_end_y;
			}
			
/**
 * Builds menus, the DrawArea and the modal dialogs for manual scale, errors and the shading key;
 * these dialogs are built once and afterwards only shown or hidden.
 */
public void init_local() {

		tool_menu = new	JMenu(multiRef.langStrings[15]);
		scale_menu = new JMenu(multiRef.langStrings[16]);
		help_menu = new JMenu(multiRef.langStrings[34]);

		sync = new JCheckBoxMenuItem(multiRef.langStrings[17]);
		grid = new JCheckBoxMenuItem(multiRef.langStrings[18],true);
		cross = new JCheckBoxMenuItem(multiRef.langStrings[43],false);

		resetJMenu = new JMenuItem(multiRef.langStrings[19]);
		manualJMenu = new JMenuItem(multiRef.langStrings[20]);
		legendaJMenu = new JMenuItem(multiRef.langStrings[21]);
		printJMenu = new JMenuItem(multiRef.langStrings[22]);
		saveJMenu =  new JMenuItem(multiRef.langStrings[23]);
		loadJMenu =  new JMenuItem(multiRef.langStrings[24]);
		bghelpJMenu =  new JMenuItem(multiRef.langStrings[35]);		
		medieJMenu = new JMenuItem(multiRef.langStrings[44]);
		offmedieJMenu = new JMenuItem(multiRef.langStrings[45]);
		sepaJMenu = new JMenuItem(multiRef.langStrings[67]);
		offsepaJMenu = new JMenuItem(multiRef.langStrings[68]);
		
		// The title gets the display name and sync state; coTitle keeps that as the base for
		// readouts.
		AppTitle=this.getTitle();
		if(isSynced) setTitle(dispName+" "+AppTitle+" - Sync ON");else setTitle(dispName+" "+AppTitle+" - Sync OFF");
		coTitle=this.getTitle();
		
		help_menu.setFont(appfont_bold_big);
		tool_menu.setFont(appfont_bold_big);
		tool_menu.add(sync);
		tool_menu.add(grid);
		tool_menu.add(cross);
		
		legendaJMenu.setActionCommand("leg");
		legendaJMenu.addActionListener(this);
		tool_menu.add(legendaJMenu);

		// Averages and threshold bands are offered only for analog plots.
		if(!graphsDigital)
		{
			medieJMenu.setActionCommand("med");
			medieJMenu.addActionListener(this);
			tool_menu.add(medieJMenu);

			offmedieJMenu.setActionCommand("offmed");
			offmedieJMenu.addActionListener(this);
			tool_menu.add(offmedieJMenu);

			sepaJMenu.setActionCommand("sep");
			sepaJMenu.addActionListener(this);
			tool_menu.add(sepaJMenu);
			
			offsepaJMenu.setActionCommand("offsep");
			offsepaJMenu.addActionListener(this);
			tool_menu.add(offsepaJMenu);
		}
		
		loadJMenu.setActionCommand("load");
		loadJMenu.addActionListener(this);
		tool_menu.add(loadJMenu);
		
		saveJMenu.setActionCommand("save");
		saveJMenu.addActionListener(this);
		tool_menu.add(saveJMenu);
		
		printJMenu.setActionCommand("pri");
		printJMenu.addActionListener(this);
		tool_menu.add(printJMenu);
		
		
		scale_menu.setFont(appfont_bold_big);
		resetJMenu.setActionCommand("rst");
		resetJMenu.addActionListener(this);
		scale_menu.add(resetJMenu);
		
		manualJMenu.setActionCommand("man");
		manualJMenu.addActionListener(this);
		scale_menu.add(manualJMenu);
		
		bghelpJMenu.setActionCommand("bgh");
		bghelpJMenu.addActionListener(this);
		help_menu.add(bghelpJMenu);
		
		sync.addItemListener(this);
		grid.addItemListener(this);
		cross.addItemListener(this);

		mb.add(tool_menu);
		mb.add(scale_menu);
		mb.add(help_menu);

		setBackground(Color.white);
		
		// repaint reads this panel's bounds, so it has to exist before any repaint runs.
		thisGraph= new DrawArea(this);

		getContentPane().add(thisGraph);
		setJMenuBar(mb);
		Rectangle r = getBounds();
		// One zero-gap FlowLayout is shared by the time and date field panels so fields and
		// separators sit tight.
		FlowLayout layout1= new FlowLayout(); 
		layout1.setHgap(0);
		Panel manualScaleX = new Panel(layout1);
		Panel manualScaleX1 = new Panel(layout1);
		JLabel na;
		manualScaleX.setBackground(Color.white);

// ------------  manual scale  ----
		
		manualScale= new JDialog(this,multiRef.langStrings[25],true);
		// Modal, so setVisible(true) blocks until OK or Cancel hides it again.
		manualScale.setBackground(Color.white);
		manualScale.setBounds(r.x,r.y,634,198);
		
		String scale_elencox1[]={multiRef.langStrings[26],multiRef.langStrings[27]};
		// Five rows of three cells, filled row by row: start label, start time, start date; end
		// label, end time, end date; min value row, max value row, then OK and Cancel.
		manualScale.getContentPane().setLayout(new GridLayout(5,3));
		JLabel na1= new JLabel(scale_elencox1[0]);
		na1.setBackground(Color.white);na1.setOpaque(true);
		manualScale.getContentPane().add(na1);
		aMinX_h= new TextField(2);manualScaleX.add(aMinX_h);
		na= new JLabel(":",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true);
		manualScaleX.add(na);
		aMinX_m= new TextField(2);manualScaleX.add(aMinX_m);
		na= new JLabel(":",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true);
		manualScaleX.add(na);		
		aMinX_s= new TextField(2);manualScaleX.add(aMinX_s);
		manualScale.getContentPane().add(manualScaleX);		

		Panel manualScaleX2 = new Panel(layout1);
		manualScaleX2.setBackground(Color.white);

		aMinX_d= new TextField(2);manualScaleX2.add(aMinX_d);
		na= new JLabel("/",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true); manualScaleX2.add(na);
		aMinX_k= new TextField(2);manualScaleX2.add(aMinX_k);
		na= new JLabel("/",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true); manualScaleX2.add(na);
		aMinX_y= new TextField(4);manualScaleX2.add(aMinX_y);
		
		manualScale.getContentPane().add(manualScaleX2);

		JLabel na4= new JLabel(scale_elencox1[1]);
		na4.setBackground(Color.white);na4.setOpaque(true);
		manualScale.getContentPane().add(na4);

		manualScaleX1.setBackground(Color.white);

		aMaxX_h= new TextField(2);manualScaleX1.add(aMaxX_h);
		na= new JLabel(":",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true); manualScaleX1.add(na);		
		aMaxX_m= new TextField(2);manualScaleX1.add(aMaxX_m);
		na= new JLabel(":",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true); manualScaleX1.add(na);
		aMaxX_s= new TextField(2);manualScaleX1.add(aMaxX_s);
		
		manualScale.getContentPane().add(manualScaleX1);

		Panel manualScaleX11 = new Panel(layout1);
		manualScaleX11.setBackground(Color.white);

		aMaxX_d= new TextField(2);manualScaleX11.add(aMaxX_d);
		na= new JLabel("/",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true); manualScaleX11.add(na);
		aMaxX_k= new TextField(2);manualScaleX11.add(aMaxX_k);
		na= new JLabel("/",SwingConstants.CENTER); na.setBackground(Color.white); na.setOpaque(true); manualScaleX11.add(na);
		aMaxX_y= new TextField(4);manualScaleX11.add(aMaxX_y);
		
		manualScale.getContentPane().add(manualScaleX11);

		JLabel na5= new JLabel(multiRef.langStrings[28]);
		na5.setBackground(Color.white);na5.setOpaque(true);
		manualScale.getContentPane().add(na5);
		
		Panel manualScaleY = new Panel();
		manualScaleY.setBackground(Color.white);
		askMinY= new TextField(16);
		manualScaleY.add(askMinY);
		manualScale.getContentPane().add(manualScaleY);

		Panel dummy= new Panel();
		dummy.setBackground(Color.white);
		manualScale.getContentPane().add(dummy);
		
		
		JLabel na7= new JLabel(multiRef.langStrings[29]);
		na7.setBackground(Color.white);na7.setOpaque(true);
		manualScale.getContentPane().add(na7);
		
		Panel manualScaleY1 = new Panel();
		manualScaleY1.setBackground(Color.white);
		askMaxY= new TextField(16);
		manualScaleY1.add(askMaxY);
		manualScale.getContentPane().add(manualScaleY1);

		Panel dummy1= new Panel();
		dummy1.setBackground(Color.white);
		manualScale.getContentPane().add(dummy1);
		
		okMS=new JButton("     OK     ");
		okMS.setActionCommand("okMS");
		okMS.addActionListener(this);

		cancelMS=new JButton(multiRef.langStrings[30]);
		cancelMS.setActionCommand("cMS");
		cancelMS.addActionListener(this);

		Panel okM= new Panel();
		Panel dummy2= new Panel(); dummy2.setBackground(Color.white);
		Panel CanM= new Panel();
		okM.setBackground(Color.white); okM.add(okMS);
		CanM.setBackground(Color.white); CanM.add(cancelMS);
		manualScale.getContentPane().add(okM);
		manualScale.getContentPane().add(dummy2);
		manualScale.getContentPane().add(CanM);
// ------------  manual scale  ----

// ------------  error scale   ----
		errorScale= new JDialog(this,multiRef.langStrings[25],true);
		// Shown when typed-in scale values do not parse.
		errorScale.setBackground(Color.white);
		errorScale.setBounds(r.x,r.y,200,100);
		errorScale.getContentPane().setLayout(new GridLayout(2,1));
		errorScale.getContentPane().add(new JLabel(multiRef.langStrings[31],SwingConstants.CENTER));
		
		cancelMSE=new JButton(multiRef.langStrings[30]);
		cancelMSE.setActionCommand("cMSE");
		cancelMSE.addActionListener(this);

		Panel CanM1= new Panel();
		CanM1.setBackground(Color.white); CanM1.add(cancelMSE);
		errorScale.getContentPane().add(CanM1);
		
		// Shown when saving or loading fails.
		errorIO= new JDialog(this,multiRef.langStrings[32],true);
		errorIO.setBackground(Color.white);
		errorIO.setBounds(r.x,r.y,200,100);
		errorIO.getContentPane().setLayout(new GridLayout(2,1));
		errorIO.getContentPane().add(new JLabel(multiRef.langStrings[33],SwingConstants.CENTER));

		cancelIOE=new JButton(multiRef.langStrings[30]);
		cancelIOE.setActionCommand("cIOE");
		cancelIOE.addActionListener(this);

		Panel CanIO1= new Panel();
		CanIO1.setBackground(Color.white); CanIO1.add(cancelIOE);
		errorIO.getContentPane().add(CanIO1);

//-- start --- help

		bghelpWin= new JDialog(this,multiRef.langStrings[35],true);
		// Key for the background shades, each swatch in the colour update uses for that code.
		bghelpWin.setBackground(Color.white);
		bghelpWin.setBounds(r.x,r.y,190,160);
		bghelpWin.getContentPane().setLayout(new GridLayout(4,1));
		
		FlowLayout a_layout= new FlowLayout(FlowLayout.LEFT); 
		
		Panel hp1=new Panel(a_layout);
		hp1.setBackground(Color.white);
		JLabel cb1_9=new JLabel("    ",SwingConstants.LEFT); cb1_9.setBackground(shadowColor_off); cb1_9.setOpaque(true);
		hp1.add(cb1_9);
		JLabel cb2_9=new JLabel(multiRef.langStrings[36]); cb2_9.setBackground(Color.white); cb2_9.setOpaque(true);
		hp1.add(cb2_9);
		bghelpWin.getContentPane().add(hp1);
		
		Panel hp2=new Panel(a_layout);
		hp2.setBackground(Color.white);
		JLabel cb1_8=new JLabel("    ",SwingConstants.LEFT); cb1_8.setBackground(shadowColor); cb1_8.setOpaque(true);
		hp2.add(cb1_8);
		JLabel cb2_8=new JLabel(multiRef.langStrings[37]); cb2_8.setBackground(Color.white); cb2_8.setOpaque(true);
		hp2.add(cb2_8);
		bghelpWin.getContentPane().add(hp2);

		Panel hp3=new Panel(a_layout);
		hp3.setBackground(Color.white);
		JLabel cb1_7=new JLabel("    ",SwingConstants.LEFT); cb1_7.setBackground(shadowColor_stop); cb1_7.setOpaque(true);
		hp3.add(cb1_7);
		JLabel cb2_7=new JLabel(multiRef.langStrings[38]); cb2_7.setBackground(Color.white); cb2_7.setOpaque(true);
		hp3.add(cb2_7);
		bghelpWin.getContentPane().add(hp3);

		JButton hpC1=new JButton(multiRef.langStrings[39]);
		hpC1.setActionCommand("bgc");
		hpC1.addActionListener(this);

		Panel hpok=new Panel();
		hpok.setBackground(Color.white);hpok.add(hpC1);
		bghelpWin.getContentPane().add(hpok);
//-- end --- help
		addFocusListener(this);
		// The frame hears its own window events; DrawArea is registered as its own mouse listener.
		this.addWindowListener(this);
		thisGraph.addMouseListener(thisGraph);
		thisGraph.addMouseMotionListener(thisGraph);
}

	/**
	 * Narrows the view by howmuch% of each span on the sides picked by the area: the left column
	 * keeps the start, the right column keeps the end, the middle narrows both; for y the top row
	 * moves only the lower bound up and the bottom row only the upper bound down. Span 1,000,000
	 * ms at 1% moves a side 10,000 ms.
	 */
	public void zoomin(int howmuch, int quadrant) {
		long delta_x;
		float delta_y;
		delta_x=(long)((disp_end_x-disp_start_x)*(0.01*howmuch));
		delta_y=(float)((disp_end_y-disp_start_y)*(0.01*howmuch));

		// Skips the zoom when narrowing both sides would leave no span.
		if(disp_end_x>disp_start_x+delta_x*2 && disp_end_y>disp_start_y+2*delta_y) { // prevent zooming not-neccesary

			if((quadrant%3)!=0) disp_start_x=disp_start_x+delta_x;
			if(((quadrant-2)%3)!=0) disp_end_x=disp_end_x-delta_x;

			if(!graphsDigital) {
				if(quadrant<6) disp_start_y=disp_start_y+delta_y;
				if(quadrant>2) disp_end_y=disp_end_y-delta_y;
			}
		}
		mustBeRepaintedAll=true;
		repaint();
	}

	/**
	 * Widens by howmuch/90 of each span on the chosen sides, roughly undoing a 1% zoom-in; x sides
	 * do not move past min_x or max_x, y sides have no limit and digital views keep their y range.
	 */
	public void zoomout(int howmuch, int quadrant) {
		long delta_x;
		float delta_y;
		delta_x=(long)((disp_end_x-disp_start_x)*(0.011111111f*howmuch));
		delta_y=(disp_end_y-disp_start_y)*(0.011111111f*howmuch);
		
		if(disp_start_x-delta_x>min_x) {
			if((quadrant % 3) !=0) { disp_start_x=disp_start_x-delta_x;}
		}

		if(disp_end_x+delta_x<max_x) {
			if((quadrant-2)% 3 !=0) disp_end_x=disp_end_x+delta_x;
		}

		if(!graphsDigital) {
			if(quadrant<6) disp_start_y=disp_start_y-delta_y;
			if(quadrant>2) disp_end_y=disp_end_y+delta_y;
		}
		mustBeRepaintedAll=true;
		repaint();
	}

	/**
	 * Zoom, pan and menu changes go through this override: it matches x_end and y_end to the plot
	 * panel, flags a size change so update rebuilds the buffer, and asks the frame to repaint.
	 */
	public void repaint() {
		mustBeRepaintedAll=true;
		Rectangle r= thisGraph.getBounds();
		boolean size_changed= (x_end!=r.width-1) || (y_end!=r.height);

		if(size_changed) {
			x_end=r.width-1;
			y_end=r.height;
			changedSize=true;
		}
		super.repaint();
	}
	
	/**
	 * Set by repaint on a size change and cleared by update once the buffer is rebuilt.
	 */
	public boolean changedSize=false;
/**
 * The averaging and threshold dialogs are rebuilt on each opening, the old one disposed first.
 */
public JDialog medieWin;
public JDialog sepaWin;
/**
 * One checkbox per series, index j matching series j, created once with vspMedie.
 */
public JCheckBox windowCBS[]= new JCheckBox[10];
/**
 * Period fields (hours, minutes), filled by mouseDragged and read by medieDo.
 */
public JTextField medie_minInt=new JTextField(2);
public JTextField medie_hourInt=new JTextField(2);
public JPanel vspMedie;
public JComboBox medie_intType= new JComboBox();

/**
 * Threshold entry fields, kept across dialog openings so earlier values stay.
 */
public JTextField sepHighTA= new JTextField(5);
public JTextField sepLowTA= new JTextField(5);

/**
 * Band colour boxes, created in init.
 */
public JComboBox sepColor1;
public JComboBox sepColor2;
public JComboBox sepColor3;

	/**
	 * Dispatches menu items and dialog buttons by action command.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand()=="rst") {
			md_draw=false;
			// Reset restores the saved range; when synced it also sends the time range with code
			// 's' and zero y bounds so receivers keep their own y range.
			if(isSynced) {
				setExtremes(orig_sx,orig_ex,orig_sy,orig_ey);
				commObj.dsx=orig_sx;
				commObj.dex=orig_ex;
				commObj.dsy=0;
				commObj.dey=0;
				
				comm.setText("s");
			} 
			else {
				setExtremes(orig_sx,orig_ex,orig_sy,orig_ey);
			}
		}
		else if(e.getActionCommand()=="offmed") {
			// Turns averaging off: period lines are hidden and area averages removed.
			medieTotalShown=0;
			areaPoints.clear();
			areaPoints_id=0;
			repaint();
			}
		else if(e.getActionCommand()=="med") {
			// A new non-modal dialog each time; the checkbox panel is built only on first opening,
			// so selections persist between openings.
			if(medieWin!=null) medieWin.dispose();
			medieWin= new JDialog(this,multiRef.langStrings[46] ,false);
			medieWin.setBounds(screenSize.width/2-230,screenSize.height/2-90,460,160);
			medieWin.setResizable(false);
			medieWin.setFont(appfont_bold);
			medieWin.getContentPane().setBackground(blu_scuro);
			medieWin.getContentPane().setForeground(Color.black);
			medieWin.getContentPane().setLayout(new GridBagLayout());

			JScrollPane medieScroll= new JScrollPane();

			GridBagConstraints c = new GridBagConstraints();

			c.gridx=0;
			c.gridwidth=1;
			c.gridheight=1;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.anchor=GridBagConstraints.NORTH;
			c.weightx=1.0;
			c.weighty=0.0;

			if(vspMedie==null) {
				vspMedie= new JPanel();
				vspMedie.setLayout(new GridBagLayout());
				
				vspMedie.setBackground(blu_scuro);
				c.gridx=0;
				c.gridwidth=1;
				c.gridheight=1;
				c.fill=GridBagConstraints.HORIZONTAL;
				c.anchor=GridBagConstraints.NORTH;
				c.weightx=1;
				c.weighty=0.0;
				int totCBS=0;
				// Walks legends from the end, so checkbox j gets series j's label despite the
				// reversed legend order.
				for(int i=valuesDisplayed-1; i >=0 ; i--) {
					boolean opt=false;
					// With a single series its checkbox starts selected.
					if(valuesDisplayed==1) opt=true;
					windowCBS[totCBS]= new JCheckBox(dati_legenda[i].getText(),opt);
					windowCBS[totCBS].setBackground(blu_scuro);
					windowCBS[totCBS].setForeground(Color.black);
					
					c.gridy=totCBS;
					c.gridx=0;
					c.weightx=1.0;

					vspMedie.add(windowCBS[totCBS],c);
					totCBS++;
					}
					
				medieTotal=totCBS;
				c.gridx=0;
				c.gridy=totCBS;
				c.weightx=0.0;
				c.weighty=1.0;
				
				JPanel panelLD=new JPanel();
				panelLD.setBackground(blu_scuro);
				vspMedie.add(panelLD,c);
			}

			medieScroll.getViewport().add(vspMedie);

			c.gridx=0;
			c.gridwidth=1;
			c.gridheight=1;
		
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.CENTER;
			c.weightx=1.0;
			c.weighty=1.0;

			c.gridy=0;
			medieWin.getContentPane().add(medieScroll,c);
			c.weighty=0.0;
			c.gridy++;

			JPanel c2_s = new JPanel();
			c2_s.setBackground(blu_scuro);
			c2_s.add(new JLabel(multiRef.langStrings[47]));

			JPanel c2_s1= new JPanel();
			c2_s1.setBackground(blu_scuro);
			c2_s1.add(medie_hourInt);
			c2_s1.add(new JLabel(":"));
			c2_s1.add(medie_minInt);
			c2_s.add(c2_s1);
			c2_s.add(new JLabel("   "));
			c2_s.add(new JLabel(multiRef.langStrings[48]));
			c2_s.add(medie_intType);
			
				medieWin.getContentPane().add(c2_s,c);
				c.gridy++;
				JPanel buttonsPanel= new JPanel();
				buttonsPanel.setBackground(blu_scuro);
				JButton q;
				q=new JButton(multiRef.langStrings[49]);
				q.setActionCommand("sallGraph");
				q.addActionListener(this);
				buttonsPanel.add(q);
				q=new JButton(multiRef.langStrings[50]);
				q.setActionCommand("dallGraph");
				q.addActionListener(this);
				buttonsPanel.add(q);
				buttonsPanel.add(new JLabel("    "));
				q=new JButton(multiRef.langStrings[51]);
				q.setActionCommand("medieDo");
				q.addActionListener(this);
				buttonsPanel.add(q);
				q=new JButton(multiRef.langStrings[52]);
				q.setActionCommand("medieClose");
				q.addActionListener(this);
				buttonsPanel.add(q);
				medieWin.getContentPane().add(buttonsPanel,c);
				medieWin.setVisible(true);
			}
		else if(e.getActionCommand()=="medieDo") {
				// Runs the selected averaging; both period fields zero, or an hour field that does
				// not parse, returns with nothing changed.
				int minPeriod;
				int hourPeriod;
				try {
					if(Integer.parseInt(medie_hourInt.getText())==0) {
						if(Integer.parseInt(medie_minInt.getText())==0) return;
						}
					}
				catch(Exception e1) {return;}

				// Mode 2 keeps the dialog open so more rectangles can be averaged in turn.
				if(medie_intType.getSelectedIndex()!=2) medieWin.setVisible(false);
				medieTotalShown=0;
				
				try {
					hourPeriod=Integer.parseInt(medie_hourInt.getText());
					}
				catch(Exception e1){
					hourPeriod=0;
					}
				
				try {
					minPeriod=Integer.parseInt(medie_minInt.getText());
					}
				catch(Exception e1){
						if(hourPeriod==0)
							minPeriod=30;
						else 
							minPeriod=0;
					}

				// Area mode adds, for each checked series, the mean of its points inside the last
				// rectangle's time span: points 10, 12 and 14 inside give 12. Earlier area
				// averages stay.
				if(medie_intType.getSelectedIndex()==2)	{
					for(int j=0; j<medieTotal; j++) {
						if(windowCBS[j].isSelected()) {
							float target_y=0.0f;
							int n=0;
							int ia;
							for(ia=0; ia<pnt_read; ia++) {
								if(dati_x[j][ia]>=lastRectStart && dati_x[j][ia]<=lastRectEnd) {
									target_y+=dati_y[j][ia];
									n++;
									}
								} // of collect values
							if(n>0) {
								target_y=target_y/n;
								String my_id=""+(areaPoints_id++);
								areaPoints.put(my_id,new AreaPoint(lastRectStart,lastRectEnd,target_y,j));
								}
							}
						}
					md_draw=false;
					}
					else {
						long timeWindow;
						// Period in milliseconds: 1 h 30 min gives (3600+1800)*1000 = 5,400,000.
						timeWindow=(hourPeriod*60*60+minPeriod*60)*1000;
						
						// Period modes replace any area averages.
						areaPoints.clear();
						areaPoints_id=0;
									
						for(int j=0; j<medieTotal; j++) {
							if(windowCBS[j].isSelected()) {
								long start_time;
								
								start_time=dati_x[j][0];
								float target_y=0.0f;
								int n_punti=0;
							
								int ia;
								int new_id=0;
								// Values are summed until a point lies at least one period after
								// start_time; that point closes the period, and the next period
								// starts at its time.
								for(ia=0; ia<pnt_read; ia++) {
									target_y=target_y+dati_y[j][ia];
									n_punti++;
									if(dati_x[j][ia]-start_time>=timeWindow) {
										if(medie_intType.getSelectedIndex()==1) {
											// Mode 1 first adds point 0 at the mean of the first
											// two values, then the midpoint time of each period at
											// that period's mean.
											if(new_id==0) {
												dati_x_medie[medieTotalShown][new_id]=dati_x[j][0];
												dati_y_medie[medieTotalShown][new_id]=(dati_y[j][0]+dati_y[j][1])/2;
												new_id++;
												}
											dati_x_medie[medieTotalShown][new_id]=(dati_x[j][ia]-start_time)/2+start_time;
											dati_y_medie[medieTotalShown][new_id]=target_y/n_punti;
										}// == 1
										else
										if(medie_intType.getSelectedIndex()==0) {
											// Mode 0 writes the period's start and end at the same
											// mean, giving a flat step per period; with the
											// increment that follows, each period takes two slots.
											dati_x_medie[medieTotalShown][new_id]=start_time;
											dati_y_medie[medieTotalShown][new_id]=target_y/n_punti;
											new_id++;
											dati_x_medie[medieTotalShown][new_id]=(dati_x[j][ia]);
											dati_y_medie[medieTotalShown][new_id]=target_y/n_punti;
											}

										start_time=dati_x[j][ia];
										target_y=0.0f;
										n_punti=0;
										new_id++;
										}
									} //of for
								// A partly filled last period is closed at the last point read.
								if(n_punti>=1) {
									if(medie_intType.getSelectedIndex()==1) {
										dati_x_medie[medieTotalShown][new_id]=dati_x[j][ia-1];
										dati_y_medie[medieTotalShown][new_id]=target_y/n_punti;
										new_id++;
										}
									else
										if(medie_intType.getSelectedIndex()==0) {
											dati_x_medie[medieTotalShown][new_id]=start_time;
											dati_y_medie[medieTotalShown][new_id]=target_y/n_punti;
											new_id++;
											dati_x_medie[medieTotalShown][new_id]=(dati_x[j][ia-1]);
											dati_y_medie[medieTotalShown][new_id]=target_y/n_punti;
											new_id++;
											}
									}
								
								// Lines are packed from slot 0 in the order of the checked series,
								// each taking that series' colour.
								dati_x_medie_nr[medieTotalShown]=new_id;
								dati_color_medie[medieTotalShown]=dati_color[j];
								medieTotalShown++;
								} //of visibility
							} // of cycle through graphs
						} // of not within selection
				repaint();
				requestFocus();
			}
			else if(e.getActionCommand()=="sep") {
				// Each opening disposes the previous dialog and builds a new one around the same
				// fields and colour boxes.
				if(sepaWin!=null) sepaWin.dispose();
				sepaWin= new JDialog(this,multiRef.langStrings[69] ,false);
				sepaWin.setBounds(screenSize.width/2-275,screenSize.height/2-100,550,200);
				sepaWin.setResizable(false);
				sepaWin.setFont(appfont_bold);
				sepaWin.getContentPane().setBackground(blu_scuro);
				sepaWin.getContentPane().setForeground(Color.black);
				sepaWin.getContentPane().setLayout(new GridLayout(0,1));
				sepaWin.getContentPane().add(new JLabel(multiRef.langStrings[70],SwingConstants.CENTER));
				
				JPanel c1= new JPanel();
				c1.setBackground(blu_scuro);
				c1.add(new JLabel(multiRef.langStrings[71]));
				c1.add(sepHighTA);
				sepaWin.getContentPane().add(c1);

				c1.setBackground(blu_scuro);
				c1.add(new JLabel(multiRef.langStrings[72]));
				c1.add(sepLowTA);
				sepaWin.getContentPane().add(c1);
				
				sepaWin.getContentPane().add(new JLabel(multiRef.langStrings[73],SwingConstants.CENTER));
				
				JPanel c2= new JPanel();
				c2.setBackground(blu_scuro);
				c2.add(new JLabel(multiRef.langStrings[74]));
				c2.add(sepColor1);
				sepaWin.getContentPane().add(c2);

				c2.setBackground(blu_scuro);
				c2.add(new JLabel(multiRef.langStrings[75]));
				c2.add(sepColor2);
				sepaWin.getContentPane().add(c2);

				c2.setBackground(blu_scuro);
				c2.add(new JLabel(multiRef.langStrings[76]));
				c2.add(sepColor3);
				sepaWin.getContentPane().add(c2);

				JPanel cButtons= new JPanel();
				cButtons.setBackground(blu_scuro);
				JButton c3;
				c3=new JButton(multiRef.langStrings[30]);
				c3.addActionListener(this);
				c3.setActionCommand("sepcanc");
				cButtons.add(c3);
				c3=new JButton(multiRef.langStrings[77]);
				cButtons.add(c3);
				c3.addActionListener(this);
				c3.setActionCommand("sepok");
				sepaWin.getContentPane().add(cButtons);
				sepaWin.setVisible(true);
			}
		else if(e.getActionCommand()=="sepok") {
			float val1, val2;
			String str1,str2;
			// A comma is accepted as decimal separator: "12,5" parses as 12.5.
			str1=sepHighTA.getText().replace(',','.');
			str2=sepLowTA.getText().replace(',','.');
			
			try {
				val1=Float.parseFloat(str1);
				val2=Float.parseFloat(str2);
			}
			catch(Exception e1) {
				sepError.setVisible(true);
				return;
			}
			
			// The high limit must not be below the low one and both must lie within min_y..max_y;
			// otherwise the error dialog shows and nothing changes.
			if(val1<val2 || val1>max_y || val2<min_y) {
				sepError.setVisible(true);
				return;
				}
			
			sepHigh=val1;
			sepLow=val2;
			// Box indexes become colours; index 0 leaves that band unfilled.
			sepC1=decodeColor(sepColor1.getSelectedIndex());
			sepC2=decodeColor(sepColor2.getSelectedIndex());
			sepC3=decodeColor(sepColor3.getSelectedIndex());
			
			sepActive=true;
			
			sepaWin.setVisible(false);
			repaint();
			}
		else if(e.getActionCommand()=="sepcanc") {
			// Cancel hides both the dialog and any error message.
			sepError.setVisible(false);
			sepaWin.setVisible(false);
			}
		else if(e.getActionCommand()=="offsep") {
			sepActive=false;
			repaint();
			}
		else if(e.getActionCommand()=="medieClose") {
				medieWin.setVisible(false);
			}
		else if(e.getActionCommand()=="sallGraph") {
				for(int j=0; j<medieTotal; j++) {
					try {
						windowCBS[j].setSelected(true);
						}
					catch(Exception e1) {}
					}
			}

		else if(e.getActionCommand()=="dallGraph") {
				for(int j=0; j<medieTotal; j++) {
					try {
						windowCBS[j].setSelected(false);
						}
					catch(Exception e1) {}
					}
			}
		else if(e.getActionCommand()=="clsep") {
				sepError.setVisible(false);
			}
		else if(e.getActionCommand()=="leg") {
				legendaWin.setVisible(true);
		}
		else if(e.getActionCommand()=="man") {
				// Prefills the fields from the current view. The y fields are pulled in by a
				// twelfth of the span, which okMS widens back: a view 0..120 shows 10 and 110, and
				// OK turns 10..110 into 0..120.
				float disp_step;
				disp_step=(float)(((disp_end_y-disp_start_y)*5/6)*0.1);

				askMinY.setText(String.valueOf(disp_start_y+disp_step));
				askMaxY.setText(String.valueOf(disp_end_y-disp_step));

				String str1;
					// createMyDate's fixed layout splits at 0, 3, 6 for the time and 9, 12, 15 for
					// the date; in month-first order the first date field holds the month.
					str1=createMyDate(disp_end_x);
					aMaxX_h.setText(str1.substring(0,2));
					aMaxX_m.setText(str1.substring(3,5));
					aMaxX_s.setText(str1.substring(6,8));
	
					aMaxX_d.setText(str1.substring(9,11));
					aMaxX_k.setText(str1.substring(12,14));
					aMaxX_y.setText(str1.substring(15));
					
				str1=createMyDate(disp_start_x);
				aMinX_h.setText(str1.substring(0,2));
				aMinX_m.setText(str1.substring(3,5));
				aMinX_s.setText(str1.substring(6,8));

				aMinX_d.setText(str1.substring(9,11));
				aMinX_k.setText(str1.substring(12,14));
				aMinX_y.setText(str1.substring(15));
						
				manualScale.setVisible(true);
			}
		else if(e.getActionCommand()=="okMS") {
				GregorianCalendar new_disp_sx;
				GregorianCalendar new_disp_ex;

				// Calendars in the display zone start from the current ends, so fields not set
				// here, such as milliseconds, keep their current values.
				new_disp_sx= new GregorianCalendar(TimeZone.getTimeZone(timezone));
				new_disp_ex= new GregorianCalendar(TimeZone.getTimeZone(timezone));
				
				try {
					int my_h,my_m,my_s,my_d,my_k,my_y;

					new_disp_sx.setTime(new Date(disp_start_x));
					my_h=Integer.valueOf(aMinX_h.getText()).intValue();
					my_m=Integer.valueOf(aMinX_m.getText()).intValue();
					my_s=Integer.valueOf(aMinX_s.getText()).intValue();

					// Month-first order reads the two fields swapped back so my_d is always the
					// day.
					if(dateType==0) {
						my_d=Integer.valueOf(aMinX_d.getText()).intValue();
						my_k=Integer.valueOf(aMinX_k.getText()).intValue();
						}
					else {
						my_d=Integer.valueOf(aMinX_k.getText()).intValue();
						my_k=Integer.valueOf(aMinX_d.getText()).intValue();
						}

					my_y=Integer.valueOf(aMinX_y.getText()).intValue();
					
					new_disp_sx.set(GregorianCalendar.YEAR,my_y);
					new_disp_sx.set(GregorianCalendar.MONTH,my_k-1);
					new_disp_sx.set(GregorianCalendar.DATE,my_d); 
					new_disp_sx.set(GregorianCalendar.HOUR_OF_DAY,my_h); 
					new_disp_sx.set(GregorianCalendar.MINUTE,my_m); 
					new_disp_sx.set(GregorianCalendar.SECOND,my_s);

					new_disp_ex.setTime(new Date(disp_end_x));
					my_h=Integer.valueOf(aMaxX_h.getText()).intValue();
					my_m=Integer.valueOf(aMaxX_m.getText()).intValue();
					my_s=Integer.valueOf(aMaxX_s.getText()).intValue();
					if(dateType==0) {
						my_d=Integer.valueOf(aMaxX_d.getText()).intValue();
						my_k=Integer.valueOf(aMaxX_k.getText()).intValue();
						}
					else {
						my_d=Integer.valueOf(aMaxX_k.getText()).intValue();
						my_k=Integer.valueOf(aMaxX_d.getText()).intValue();
					}

					my_y=Integer.valueOf(aMaxX_y.getText()).intValue();
					
					new_disp_ex.set(GregorianCalendar.YEAR,my_y);
					new_disp_ex.set(GregorianCalendar.MONTH,my_k-1);
					new_disp_ex.set(GregorianCalendar.DATE,my_d); 
					new_disp_ex.set(GregorianCalendar.HOUR_OF_DAY,my_h); 
					new_disp_ex.set(GregorianCalendar.MINUTE,my_m); 
					new_disp_ex.set(GregorianCalendar.SECOND,my_s);

					float new_y_sx, new_y_ex;
						
					// Typed y bounds are widened by 10% of their span on each side.
					new_y_sx=Float.valueOf(askMinY.getText()).floatValue();
					new_y_ex=Float.valueOf(askMaxY.getText()).floatValue();
					float delta_y=(float)((new_y_ex-new_y_sx)*0.1);

					new_y_sx=new_y_sx-delta_y;
					new_y_ex=new_y_ex+delta_y;

					// When synced nothing changes locally; the new range goes out with code 's'.
					if(isSynced) {
						commObj.dsx=new_disp_sx.getTime().getTime();
						commObj.dex=new_disp_ex.getTime().getTime();
						commObj.dsy=new_y_sx;
						commObj.dey=new_y_ex;

						comm.setText("s");
						}
					else {
						disp_start_x=new_disp_sx.getTime().getTime();
						disp_end_x=new_disp_ex.getTime().getTime();
						disp_start_y=new_y_sx;
						disp_end_y=new_y_ex;
						}
					
					mustBeRepaintedAll=true;
					repaint();
				} // of try
				catch(Exception exc) {
					// Any parse error shows the error dialog and leaves the scale dialog open.
					errorScale.setVisible(true);
					return;
					}
				manualScale.setVisible(false);
			}
			else if(e.getActionCommand()=="cMS") {
					manualScale.setVisible(false);
				}
			else if(e.getActionCommand()=="cMSE") {
					errorScale.setVisible(false);
				}
			else if(e.getActionCommand()=="cIOE") {
					errorIO.setVisible(false);
				}
			else if(e.getActionCommand()=="load") {
					FileDialog f = new FileDialog(this,"Load Data",FileDialog.LOAD);
					f.show();
					if(f.getFile()!=null) {
						// The path is the directory, '/', then the file name; a cancelled dialog
						// gives a null file and nothing is loaded.
						loadfromdisk(f.getDirectory()+"/"+f.getFile(),f.getFile());
						mustBeRepaintedAll=true;
						repaint();
						}
				}
			else if(e.getActionCommand()=="save") {
					FileDialog f;
					f = new FileDialog(this,"Save Data",FileDialog.SAVE);
					f.show();
					
					if(f.getFile()==null) return;
					
					FileWriter outData=null;
					try { 
						int i,j;
						String fileName=f.getDirectory()+"/"+f.getFile();
						String toBeWrite="";
						// Plain text, one value per line: format header, timezone, point count,
						// series count, view ends, digital flag, data extremes, then per series
						// its label, RGB int and, per point, validity, time and value.
						// loadfromdisk reads the same order.
						outData = new FileWriter(fileName);

						toBeWrite= "DIXELL GRAPH DATA FILE V1.1\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= timezone+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= pnt_read+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= valuesDisplayed+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= disp_start_x+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= disp_end_x+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= disp_start_y+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= disp_end_y+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= graphsDigital+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= min_x+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= max_x+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= min_y+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());
						toBeWrite= max_y+"\n";
						outData.write(toBeWrite,0,toBeWrite.length());

						for(j=0; j<valuesDisplayed ; j++) {
							// The label index is reversed to match the reversed legend order, so
							// series j's label is written with series j's data.
							toBeWrite=dati_legenda[valuesDisplayed-1-j].getText()+"\n";
							outData.write(toBeWrite,0,toBeWrite.length());
							toBeWrite=dati_color[j].getRGB()+"\n";
							outData.write(toBeWrite,0,toBeWrite.length());
							for(i=0; i<pnt_read ; i++) {
								toBeWrite=dati_valid[j][i]+"\n";
								outData.write(toBeWrite,0,toBeWrite.length());
								toBeWrite=dati_x[j][i]+"\n";
								outData.write(toBeWrite,0,toBeWrite.length());
								toBeWrite=dati_y[j][i]+"\n";
								outData.write(toBeWrite,0,toBeWrite.length());
							}
						}

						outData.close();
					}
					catch (Exception fex) {
						// outData is null if the file could not be opened; the inner catch covers
						// that case.
						try { outData.close(); } catch (Exception e2) {}
						errorIO.setVisible(true);
					}
				}
			else if(e.getActionCommand()=="pri") {
					// Prints by running update once into the printer's Graphics with a page-sized
					// pixel box, then restores the screen box.
					try {
						PrintJob printJob = Toolkit.getDefaultToolkit().getPrintJob(this,dispName+" "+AppTitle,null);
				        Dimension wpd=printJob.getPageDimension();
				        Graphics gp=printJob.getGraphics();
				        int new_x_start, new_y_start, new_x_end, new_y_end;
				        new_x_start=x_start;
				        new_y_start=y_start;
				        new_x_end=x_end;
				        new_y_end=y_end;
				        
				        // Page margins: 10 px at the sides and 42 px top and bottom, the top
				        // margin holding the header and legend box.
				        x_start=10;
				        y_start=42;
				        x_end=wpd.width-10;
				        y_end=wpd.height-42;
				        
				        System.err.println("PRIMA: x_start="+x_start+"  x_end  ="+x_end+"   y_start="+y_start+"   y_end  ="+y_end);
				        
				        // Example: a 600 px wide page with x_page_ratio 10 trims
				        // (10/100)*((600-20)/2) = 29 px from each side.
				        int ratio_px=(int)((x_page_ratio/(float)100)*((wpd.width-10*2)/2.0f));
				        x_start+=ratio_px;
				        x_end-=ratio_px;

				        ratio_px=(int)((y_page_ratio/(float)100)*(wpd.height/2.0f));
				        y_start+=ratio_px;
				        y_end-=ratio_px;
				        
				        System.err.println("DOPO: x_start="+x_start+"  x_end  ="+x_end+"   y_start="+y_start+"   y_end  ="+y_end);
				
						mustBeRepaintedAll=true;
				        isPrinting=true;
				        printing_x=wpd.width;
				        printing_y=wpd.height;
						// Clearing gg and buffer makes update build a page-sized buffer; they are
						// cleared again afterwards so the next screen paint rebuilds a
						// screen-sized one.
						gg=null;
						buffer=null;
						
						thisGraph.update(gp);
						
						x_end=new_x_end;
				        y_end=new_y_end;
				        x_start=new_x_start;
				        y_start=new_y_start;
						gp.dispose();
						printJob.end();
						} catch (Exception excp) { 
							}
				// Runs after both success and a caught failure, so the screen does not keep the
				// print flag.
				isPrinting=false;
				gg=null;
				buffer=null;
			}
			else if(e.getActionCommand()=="bgh") {
				bghelpWin.setVisible(true);
			}
			else if(e.getActionCommand()=="bgc") {
				bghelpWin.setVisible(false);
			}
			
	} // of actionPerformed
	
	/**
	 * Set only during the print action; update then sizes the buffer from printing_x and
	 * printing_y and adds the header.
	 */
	public boolean isPrinting=false;
	public int printing_x;
	public int printing_y;
	/**
	 * Replaces data, view, limits and legends from a file written by "save". valuesDisplayed above
	 * MAX_VALUES_DISPLAYED, too many points, or a file cut short ends in the errorIO dialog, with
	 * the window's data put back as it was.
	 */
	public void loadfromdisk(String fileName, String windowsTitle) {
			int i,j;
			float val_y;
			// Snapshot of everything the load can overwrite, arrays copied by clone, so a failed
			// load can put it back.
			String old_timezone=timezone;
			int old_pnt_read=pnt_read, old_valuesDisplayed=valuesDisplayed;
			long old_x_view[]={disp_start_x,disp_end_x,orig_sx,orig_ex,min_x,max_x};
			float old_y_view[]={disp_start_y,disp_end_y,orig_sy,orig_ey,min_y,max_y};
			boolean old_graphsDigital=graphsDigital;
			JLabel old_legenda[]=dati_legenda.clone();
			Color old_color[]=dati_color.clone();
			long old_x[][]=new long[MAX_VALUES_DISPLAYED][];
			float old_y[][]=new float[MAX_VALUES_DISPLAYED][];
			int old_valid[][]=new int[MAX_VALUES_DISPLAYED][];
			for(j=0; j<MAX_VALUES_DISPLAYED; j++) {
				old_x[j]=dati_x[j].clone();
				old_y[j]=dati_y[j].clone();
				old_valid[j]=dati_valid[j].clone();
				}
			BufferedReader inData=null;
			try 
			{
				FileReader inChannel = new FileReader(fileName);
				inData= new BufferedReader(inChannel);
				
				String letto="";
				
				letto=inData.readLine();
				// The older format has no validity lines; each point is a time then a value.
				if(letto.equals("DIXELL GRAPH DATA FILE V1.0")) {
					timezone=inData.readLine();
					pnt_read=Integer.parseInt(inData.readLine());
					valuesDisplayed=Integer.parseInt(inData.readLine());
	
					disp_start_x=Long.parseLong(inData.readLine());
					orig_sx=disp_start_x;
	
					disp_end_x=Long.parseLong(inData.readLine());
					orig_ex=disp_end_x;
					
					disp_start_y=Float.valueOf(inData.readLine()).floatValue();
					orig_sy=disp_start_y;
					
					disp_end_y=Float.valueOf(inData.readLine()).floatValue();
					orig_ey=disp_end_y;

					String my_digital=inData.readLine();
					
					// Anything other than "false" means digital.
					if(my_digital.compareTo("false")==0) graphsDigital=false;else graphsDigital=true;
					
					min_x=Long.parseLong(inData.readLine());
					max_x=Long.parseLong(inData.readLine());
					min_y=Float.valueOf(inData.readLine()).floatValue();
					max_y=Float.valueOf(inData.readLine()).floatValue();
	
					for(j=0 ; j < valuesDisplayed; j++) {
						String my_legend_str=inData.readLine();
						// Labels are stored reversed, as in init.
						dati_legenda[valuesDisplayed-1-j]= new JLabel(my_legend_str);
						
						String my_color=inData.readLine();
						dati_color[j]= new Color(Integer.parseInt(my_color));
						
						for(i=0 ; i <pnt_read; i++) {
							String str_valore=inData.readLine();
							dati_x[j][i]=Long.parseLong(str_valore);

							str_valore=inData.readLine();
							val_y=	Float.valueOf(str_valore).floatValue();
						
							dati_y[j][i]=val_y;
							}
						}
					inData.close();
				}
				else
					if(letto.equals("DIXELL GRAPH DATA FILE V1.1")) {
						
										timezone=inData.readLine();
										pnt_read=Integer.parseInt(inData.readLine());
										valuesDisplayed=Integer.parseInt(inData.readLine());
						
										disp_start_x=Long.parseLong(inData.readLine());
										orig_sx=disp_start_x;
						
										disp_end_x=Long.parseLong(inData.readLine());
										orig_ex=disp_end_x;
										
										disp_start_y=Float.valueOf(inData.readLine()).floatValue();
										orig_sy=disp_start_y;
										
										disp_end_y=Float.valueOf(inData.readLine()).floatValue();
										orig_ey=disp_end_y;
						
										String my_digital=inData.readLine();
										
										if(my_digital.compareTo("false")==0) graphsDigital=false;else graphsDigital=true;
										
										min_x=Long.parseLong(inData.readLine());
										max_x=Long.parseLong(inData.readLine());
										min_y=Float.valueOf(inData.readLine()).floatValue();
										max_y=Float.valueOf(inData.readLine()).floatValue();
						
										for(j=0 ; j < valuesDisplayed; j++) {
											String my_legend_str=inData.readLine();
											dati_legenda[valuesDisplayed-1-j]= new JLabel(my_legend_str);
											
											String my_color=inData.readLine();
											dati_color[j]= new Color(Integer.parseInt(my_color));
											
											for(i=0 ; i <pnt_read; i++) {
												String str_valore=inData.readLine();
												dati_valid[j][i]=Integer.parseInt(str_valore);
												str_valore=inData.readLine();
												dati_x[j][i]=Long.parseLong(str_valore);
									
												str_valore=inData.readLine();
												val_y=	Float.valueOf(str_valore).floatValue();
												
												dati_y[j][i]=val_y;
												}
											} // of for
										inData.close();
						} // of if
					else throw new Exception(); 

				Rectangle r = getBounds();
		
				// The previous legend dialog is hidden and detached before a new one is built for
				// the loaded labels.
				if(legendaWin != null)
				{
					legendaWin.setVisible(false);
					legendaWin.removeWindowListener(this);
				}
					
				legendaWin = new JDialog(this,windowsTitle);
				legendaWin.getContentPane().setLayout(new GridLayout(valuesDisplayed,1));
				legendaWin.setBackground(Color.white);
				
					for(i=0; i<valuesDisplayed; i++) {
						dati_legenda[i].setHorizontalAlignment(SwingConstants.CENTER);
						// Label i belongs to series valuesDisplayed-1-i, so its colour is taken
						// from there.
						dati_legenda[i].setForeground(dati_color[valuesDisplayed-1-i]);
						legendaWin.getContentPane().add(dati_legenda[i]);
						}
				
				legendaWin.setBounds(r.x+r.width-150,r.y+50,150,32+28*valuesDisplayed);
				legendaWin.setResizable(false);
				legendaWin.addWindowListener(this);
				legendaWin.setVisible(true);
				this.requestFocus();
				
				// The title becomes the file name and the sync state, without the display name.
				AppTitle=windowsTitle;
				if(isSynced) setTitle(AppTitle+" - Sync ON");else setTitle(AppTitle+" - Sync OFF");
				coTitle=this.getTitle();
				}
				catch(Exception excp) {
					// Closes the reader, then restores every snapshot value, including the array
					// references, before showing the error.
					try { inData.close(); } catch(Exception e2) {}
					timezone=old_timezone;
					pnt_read=old_pnt_read;
					valuesDisplayed=old_valuesDisplayed;
					disp_start_x=old_x_view[0]; disp_end_x=old_x_view[1]; orig_sx=old_x_view[2]; orig_ex=old_x_view[3];
					min_x=old_x_view[4]; max_x=old_x_view[5];
					disp_start_y=old_y_view[0]; disp_end_y=old_y_view[1]; orig_sy=old_y_view[2]; orig_ey=old_y_view[3];
					min_y=old_y_view[4]; max_y=old_y_view[5];
					graphsDigital=old_graphsDigital;
					dati_legenda=old_legenda;
					dati_color=old_color;
					dati_x=old_x;
					dati_y=old_y;
					dati_valid=old_valid;
					errorIO.setVisible(true);
					};
			}
			
	/**
	 * Handles the sync, grid and crosshair toggles and the averaging mode box.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource()==sync) {
			// The title is set from the old state before isSynced flips; turning sync on sends 'x'
			// with the current time range.
			if(!isSynced) {
				setTitle(dispName+" "+AppTitle+" - Sync ON");
				comm.setText("x "+disp_start_x+" "+disp_end_x);
				} 
				else setTitle(dispName+" "+AppTitle+" - Sync OFF");
				coTitle=getTitle();
			isSynced= !isSynced;
		}
		else if(e.getSource()==grid) {
			isGrid= !isGrid;
			mustBeRepaintedAll=true;
			repaint();
			}
		else if(e.getSource()==cross) {
				isCross= !isCross;
				// Crosshair state is shared with code 'a' only once commObj.not_first is set.
				if(commObj.not_first) {
					commObj.isCross=isCross;
					commObj.my_id=my_index;
					comm.setText("a");
				}
				mustBeRepaintedAll=true;
				repaint();
				}
			else if(e.getSource()==medie_intType)
			{
				// Area mode needs no period, so its fields are disabled.
				if(medie_intType.getSelectedIndex()==2) {
					medie_minInt.setEnabled(false);
					medie_hourInt.setEnabled(false);	
					}
				else {
						medie_minInt.setEnabled(true);
						medie_hourInt.setEnabled(true);
					}
			}
	} // of itemStateChanged
		
	
	/**
	 * Losing focus restores the base title, removing the pointer readout.
	 */
	public void focusLost(FocusEvent e) {
		focusPresent=false;
		mustBeRepaintedAll=true;
		setTitle(coTitle);
		repaint();
		justGotFocus=false;
		}
	
	public void focusGained(FocusEvent e) {
		// Marks the focusing click to be ignored by mouseClicked.
		justGotFocus=true;
		focusPresent=true;
		mustBeRepaintedAll=true;
		repaint();
	}
	
	public void windowClosed(WindowEvent e) {}
	/**
	 * Closing the legend only hides it; closing the main window hides both, then sends 'C'.
	 */
	public void windowClosing(WindowEvent e) {
		if(legendaWin != null) legendaWin.setVisible(false);
		
		if(e.getWindow()!=legendaWin) {
			this.setVisible(false);
			comm.setText("C");
			}
	}
		
	public void exitApp() {
		legendaWin.setVisible(false);
		this.setVisible(false);
	}
	
	public void windowActivated(WindowEvent e) {
		}
	public void windowDeactivated(WindowEvent e) {
		repaint();
		}
	public void windowDeiconified(WindowEvent e) {
		}
	public void windowIconified(WindowEvent e) {
		}
	/**
	 * On first showing, the legend appears too and the frame takes focus for the arrow keys.
	 */
	public void windowOpened(WindowEvent e) {
		mustBeRepaintedAll=true;
		if(legendaWin!=null) legendaWin.setVisible(true);
		requestFocus();
		}
		
		/**
		 * Formats a millisecond time in the display zone as hours, minutes and seconds, a space,
		 * then the date with the year last, day first when dateType is 0 and month first
		 * otherwise, two digits per field. Callers cut it at fixed positions 0, 3, 6, 9, 12 and
		 * 15, which relies on a four-digit year.
		 */
		public String createMyDate(long value) {
			String return_string="";
			GregorianCalendar ddd;
			int totale;

			ddd= new GregorianCalendar(TimeZone.getTimeZone(timezone));
			
			ddd.setTime(new Date(value));
			totale=ddd.get(ddd.HOUR_OF_DAY);if(totale < 10) return_string="0";
			return_string=return_string+totale+":";
			totale=ddd.get(ddd.MINUTE);if(totale < 10) return_string=return_string+"0";
			return_string=return_string+totale+":";
			totale=ddd.get(ddd.SECOND);if(totale < 10) return_string=return_string+"0";
			return_string=return_string+totale+" ";

			if(dateType==0) {
				totale=ddd.get(ddd.DAY_OF_MONTH);if(totale < 10) return_string=return_string+"0";
				return_string=return_string+totale+"/";
				totale=ddd.get(ddd.MONTH)+1;if(totale < 10) return_string=return_string+"0";
				return_string=return_string+totale+"/";
				totale=ddd.get(ddd.YEAR);
				return_string=return_string+totale;
			}
			else {
				totale=ddd.get(ddd.MONTH)+1;if(totale < 10) return_string=return_string+"0";
				return_string=return_string+totale+"/";
				totale=ddd.get(ddd.DAY_OF_MONTH);if(totale < 10) return_string=return_string+"0";
				return_string=return_string+totale+"/";
				totale=ddd.get(ddd.YEAR);
				return_string=return_string+totale;
			}
			return return_string;
			}

		/**
		 * Returns fixed text and reads no state.
		 */
		public String getAppletInfo() {
		    return "GraphApplet\nby Jane Doe 2003..2007\nfor Acme Controls\n";
	    }

			
} // of class
