/*
 * Lets a user threshold the active image, split the mask into particle ROIs and keep only those
 * whose measured size, intensity and shape fall inside slider ranges. run() duplicates the current
 * plane and waits for a manual threshold. It then runs the particle analyzer twice, once for all
 * particles and once without edge-touching ones, measures every ROI on the original image into SD
 * and SD2, and builds a non-modal dialog of 42 sliders and an edge checkbox. Each dialog change
 * calls dialogItemChanged, which refills the shared RoiManager from tRoi or tRoi2, deletes ROIs
 * outside the limits and measures the rest. Row s of SD or SD2 matches manager index s only
 * because both lists are added in the same order and sorted the same way.
 */
package DorreVia.Teaching;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.gui.WaitForUserDialog;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.PlugIn;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.text.TextWindow;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Scrollbar;
import java.awt.Toolkit;

/**
 * Registered as the dialog's listener in run(), so one object holds the measured data and reacts
 * to every slider move.
 */
public class ROI_Interactive_Filter extends RoiManager implements PlugIn, DialogListener {

	static final long serialVersionUID = 43L;

	public static void main(String[] args) {
		// Start ImageJ and open each image given, so run() has a Results window and an image
		new ImageJ();
		for (String path : args)
			IJ.open(path);
		new ROI_Interactive_Filter().run("");
	}

	// Main variables
	RoiManager rm;
	WaitForUserDialog wf;
	/**
	 * rt is shown as the Results table and each measurement is read from its row 0; rt2 receives
	 * the rows of the edge-excluding analysis.
	 */
	ResultsTable rt, rt2;

	Frame dFrame;
	GenericDialog d;
	/**
	 * Checkbox state at the current and at the previous dialog event; a difference forces the ROI
	 * set to be rebuilt. prevEdges starts false, matching the unchecked checkbox.
	 */
	boolean ExEdges, prevEdges;

	/**
	 * Limits seen at the previous dialog event, compared with the new ones to detect whether any
	 * slider moved.
	 */
	double ps1, ps2, ps3, ps4, ps5, ps6, ps7, ps8, ps9, ps10;
	double ps11, ps12, ps13, ps14, ps15, ps16, ps17, ps18, ps19, ps20, ps21;
	double pe1, pe2, pe3, pe4, pe5, pe6, pe7, pe8, pe9, pe10;
	double pe11, pe12, pe13, pe14, pe15, pe16, pe17, pe18, pe19, pe20, pe21;
	/**
	 * Starting positions of the lower-limit sliders, in slider units (log10 for area and
	 * integrated intensity).
	 */
	double b1, b2, b3, b4, b5, b6, b7, b8, b9, b10;
	double b11, b12, b13, b14, b15, b16, b17, b18, b19, b20, b21;
	/**
	 * Starting positions of the upper-limit sliders, in the same units as the lower ones.
	 */
	double t1, t2, t3, t4, t5, t6, t7, t8, t9, t10;
	double t11, t12, t13, t14, t15, t16, t17, t18, t19, t20, t21;

	/**
	 * tRoi holds every particle outline, tRoi2 only those not touching the image border; finalRoi
	 * is the set kept after the last filtering.
	 */
	Roi[] tRoi, tRoi2, finalRoi;
	/**
	 * imp2 is the user's image, measured throughout; imp is the single-plane copy that is
	 * thresholded into the mask and closed at the end of run().
	 */
	ImagePlus imp, imp2;
	/**
	 * SD and SD2 hold one row of 35 measurements per ROI of tRoi and tRoi2, in sorted manager
	 * order; FD points at whichever matrix matches the ROIs being filtered.
	 */
	double[][] SD, SD2, FD;
	int lowA, highA;

	// Initialise fields
	public ROI_Interactive_Filter() {
		// Null when no ROI Manager is open; run() then creates one.
		rm = RoiManager.getInstance();
		rt = new ResultsTable();
		rt2 = new ResultsTable();
		dFrame = new Frame();
		d = new GenericDialog("Filter tool", dFrame);

	}

	// Run
	public void run(String arg) {

		// Set Display
		Dimension visible = Toolkit.getDefaultToolkit().getScreenSize();
		int screenWidth = (int) visible.getWidth();
		int screenHeight = (int) visible.getHeight();

		int screenHeight_new = (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds()
				.getHeight();
		int screenHeight_deco = screenHeight - screenHeight_new;

		// A fresh table is shown as Results and its window hidden until run() places it at the
		// bottom of the screen.
		rt = new ResultsTable();
		rt.show("Results");
		TextWindow textWindow = ResultsTable.getResultsWindow();
		textWindow.setVisible(false);

		imp2 = IJ.getImage();
		// Removes any selection, so the duplicate is the whole plane and no old selection limits
		// later measurements.
		if (imp2.getRoi() != null) {
			imp2.killRoi();
		}
		// Copies only the current channel, slice and frame, so thresholding and masking never
		// alter imp2, whose pixels Measure reads later.
		imp = new Duplicator().run(imp2, imp2.getChannel(), imp2.getChannel(), imp2.getZ(), imp2.getZ(), imp2.getT(), imp2.getT());
		imp2.getWindow().setVisible(false);

		// start afresh
		if (rm == null)
			rm = new RoiManager();
		// Empties the manager so that the analyzer's ROIs are the only ones present when
		// getRoisAsArray() is called.
		if (rm.getCount() > 0) {
			rm.runCommand("Deselect");
			rm.runCommand("Delete");
		}
		imp.show();
		// With a black background, Convert to Mask makes the thresholded pixels the white
		// foreground.
		Prefs.blackBackground = true;
		IJ.setAutoThreshold(imp, "Default");
		IJ.run("Threshold...");
		// The dialog blocks until the user clicks OK, so the threshold chosen in the Threshold
		// tool is the one the mask conversion uses.
		wf = new WaitForUserDialog("please adjust the initial threshold");
		wf.show();
		imp.hide();

		IJ.run(imp, "Convert to Mask", "");
		// Selects every measurement the SD columns read; redirect=None makes Measure use the
		// pixels of the image it runs on, imp2, not the mask.
		IJ.run("Set Measurements...",
				"area mean standard modal min centroid center perimeter bounding fit shape feret's integrated median skewness kurtosis area_fraction stack redirect=None decimal=2");
		// Both analyses below use the size range 0 to 1e6 and add each particle outline to the
		// manager.
		rt.reset();

		// extract ROI's
		new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER, 0, rt, 0, 1e6).analyze(imp);

		// Save all Roi
		tRoi = rm.getRoisAsArray();

		// First get excluded ROI's
		SD = new double[tRoi.length][35];
		// Emptied again so the second analysis adds only its own particles.
		if (rm.getCount() > 0) {
			rm.runCommand("Deselect");
			rm.runCommand("Delete");
		}
		// EXCLUDE_EDGE_PARTICLES drops any particle touching the image border; the resulting ROIs
		// become tRoi2.
		new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER + ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES, 0, rt2, 0, 1e6)
				.analyze(imp);

		tRoi2 = rm.getRoisAsArray();
		SD2 = new double[tRoi2.length][35];
		rt.reset();
		rt2.reset();

		// Second run a loop and measure over all the ROI's
		if (rm.getCount() > 0) {
			rm.runCommand("Deselect");
			rm.runCommand("Delete");
		}
		// dialogItemChanged repeats exactly this add-then-sort, which keeps manager index i
		// aligned with row i of SD2.
		for (int i = 0; i < tRoi2.length; i++)
			rm.addRoi(tRoi2[i]);
		rm.runCommand("Sort");
		rt.reset();

		// For each ROI, Measure adds one row; its columns are read from row 0 and that row is then
		// deleted, so the next measurement lands in row 0 again.
		for (int i = 0; i < tRoi2.length; i++) {
			rm.select(i);
			IJ.run(imp2, "Measure", ""); // measure on the original image
			SD2[i][0] = rt.getValue("Area", 0);
			SD2[i][1] = rt.getValue("Mean", 0);
			SD2[i][2] = rt.getValue("StdDev", 0);
			SD2[i][3] = rt.getValue("Mode", 0);
			SD2[i][4] = rt.getValue("Min", 0);
			SD2[i][5] = rt.getValue("Max", 0);
			SD2[i][6] = rt.getValue("X", 0);
			SD2[i][7] = rt.getValue("Y", 0);
			SD2[i][8] = rt.getValue("XM", 0);
			SD2[i][9] = rt.getValue("YM", 0);
			SD2[i][10] = rt.getValue("Perim.", 0);
			SD2[i][11] = rt.getValue("BX", 0);
			SD2[i][12] = rt.getValue("BY", 0);
			SD2[i][13] = rt.getValue("Width", 0);
			SD2[i][14] = rt.getValue("Height", 0);
			SD2[i][15] = rt.getValue("Major", 0);
			SD2[i][16] = rt.getValue("Minor", 0);
			SD2[i][17] = rt.getValue("Angle", 0);
			SD2[i][18] = rt.getValue("Circ.", 0);
			SD2[i][19] = rt.getValue("Feret", 0);
			SD2[i][20] = rt.getValue("IntDen", 0);
			SD2[i][21] = rt.getValue("Median", 0);
			SD2[i][22] = rt.getValue("Skew", 0);
			SD2[i][23] = rt.getValue("Kurt", 0);
			SD2[i][24] = rt.getValue("%Area", 0);
			SD2[i][25] = rt.getValue("RawIntDen", 0);
			// Column 26 is never filled and stays 0.
			SD2[i][27] = rt.getValue("FeretX", 0);
			SD2[i][28] = rt.getValue("FeretY", 0);
			SD2[i][29] = rt.getValue("FeretAngle", 0);
			SD2[i][30] = rt.getValue("MinFeret", 0);
			SD2[i][31] = rt.getValue("AR", 0);
			// Roundness of a symmetric particle can exceed 1 by a rounding error; the Roundness
			// sliders end at 1.
			SD2[i][32] = Math.min(1, rt.getValue("Round", 0));
			SD2[i][33] = rt.getValue("Solidity", 0);
			// Column 34 is 2·sqrt(Area)·Solidity / (sqrt(pi)·Feret·AR). For a perfect disc of
			// radius r, sqrt(Area) = r·sqrt(pi) and Feret = 2r, so with Solidity 1 and AR 1 the
			// value is 1.
			SD2[i][34] = 2 * (Math.sqrt(SD2[i][0])) * SD2[i][33]
					/ (Math.sqrt(Math.PI) * SD2[i][19] * SD2[i][31]);
			rt.deleteRow(0);
		}

		if (rm.getCount() > 0) {
			rm.runCommand("Deselect");
			rm.runCommand("Delete");
		}
		
		// Third run a loop and measure over all the ROI's	
		for (int j = 0; j < tRoi.length; j++)
			rm.addRoi(tRoi[j]);
		rm.runCommand("Sort");

		// Same measurement for every particle, edges included, filling SD in sorted manager order.
		for (int i = 0; i < tRoi.length; i++) {	
			rm.select(i);
			IJ.run(imp2, "Measure", ""); // measure on the original image
			rt2 = ResultsTable.getResultsTable();
			SD[i][0] = rt.getValue("Area", 0);
			SD[i][1] = rt.getValue("Mean", 0);
			SD[i][2] = rt.getValue("StdDev", 0);
			SD[i][3] = rt.getValue("Mode", 0);
			SD[i][4] = rt.getValue("Min", 0);
			SD[i][5] = rt.getValue("Max", 0);
			SD[i][6] = rt.getValue("X", 0);
			SD[i][7] = rt.getValue("Y", 0);
			SD[i][8] = rt.getValue("XM", 0);
			SD[i][9] = rt.getValue("YM", 0);
			SD[i][10] = rt.getValue("Perim.", 0);
			SD[i][11] = rt.getValue("BX", 0);
			SD[i][12] = rt.getValue("BY", 0);
			SD[i][13] = rt.getValue("Width", 0);
			SD[i][14] = rt.getValue("Height", 0);
			SD[i][15] = rt.getValue("Major", 0);
			SD[i][16] = rt.getValue("Minor", 0);
			SD[i][17] = rt.getValue("Angle", 0);
			SD[i][18] = rt.getValue("Circ.", 0);
			SD[i][19] = rt.getValue("Feret", 0);
			SD[i][20] = rt.getValue("IntDen", 0);
			SD[i][21] = rt.getValue("Median", 0);
			SD[i][22] = rt.getValue("Skew", 0);
			SD[i][23] = rt.getValue("Kurt", 0);
			SD[i][24] = rt.getValue("%Area", 0);
			SD[i][25] = rt.getValue("RawIntDen", 0);
			SD[i][27] = rt.getValue("FeretX", 0);
			SD[i][28] = rt.getValue("FeretY", 0);
			SD[i][29] = rt.getValue("FeretAngle", 0);
			SD[i][30] = rt.getValue("MinFeret", 0);
			SD[i][31] = rt.getValue("AR", 0);
			SD[i][32] = Math.min(1, rt.getValue("Round", 0));
			SD[i][33] = rt.getValue("Solidity", 0);
			SD[i][34] = 2 * (Math.sqrt(SD[i][0])) * SD[i][33]
					/ (Math.sqrt(Math.PI) * SD[i][19] * SD[i][31]);
			rt.deleteRow(0);
		}

		// Cleared here; the full set is added back once the image window is shown.
		if (rm.getCount() > 0) {
			rm.runCommand("Deselect");
			rm.runCommand("Delete");
		}

		// Show image
		imp2.show();
		ImageWindow imageWin = imp2.getWindow();
		imp2.getWindow().setVisible(true);

		// Zoom percent is the smaller of the fits to a third of the screen width and half the
		// screen height, less window insets and a 10-pixel margin (1000 in these ×100 units).
		// Example: a 1920×1080 screen, zero insets and a 640×480 image give min(64000/640,
		// 53000/480) = min(100, 110.4) = 100.
		IJ.run(imp2,"Set... ", "zoom="+Math.min( (100*IJ.getScreenSize().getWidth()/3-imageWin.getInsets().left*100-imageWin.getInsets().right*100)/imp2.getWidth(), (100*IJ.getScreenSize().getHeight()/2-imageWin.getInsets().top*100-imageWin.getInsets().bottom*100-1000)/imp2.getHeight() )+" x=128 y=127");
		
		// Setup cutoffs and ranges
		for (int s = 0; s < tRoi.length; s++) {
			// The manager starts with every particle because the Exclude edges checkbox starts
			// unchecked.
			rm.addRoi(tRoi[s]);
		}

		// initialisation
		b1 = b2 = b3 = b4 = b5 = b6 = b7 = b8 = b9 = b10 = 0;
		// Skewness and kurtosis sliders span -5 to 5, so their lower limits start at the left end.
		b11 = b12 = -5;
		b13 = b14 = b15 = b16 = b17 = b18 = b19 = b20 = b21 = 0;

		ps1 = ps2 = ps3 = ps4 = ps5 = ps6 = ps7 = ps8 = ps9 = ps10 = 0;
		ps11 = ps12 = -5;
		ps13 = ps14 = ps15 = ps16 = ps17 = ps18 = ps19 = ps20 = ps21 = 0;

		// Feret angle limits span 0 to 180 degrees.
		t21 = pe21 = 180;
		// Area and integrated-intensity limits start at the top of their log10 ranges. ps1, pe1,
		// ps9 and pe9 are set on this log scale while dialogItemChanged compares them with linear
		// values (e1 = 10^(slider/100)), so the first dialog event always differs and triggers a
		// rebuild.
		t1 = pe1 = Math.log10(imp.getWidth() * imp.getHeight());
		t2 = pe2 = imp.getWidth();
		t3 = pe3 = imp.getHeight();
		t4 = pe4 = t5 = pe5 = t6 = pe6 = t7 = pe7 = t8 = pe8 = 255;
		t9 = pe9 = Math.log10(255.0 * imp.getWidth() * imp.getHeight());
		t10 = pe10 = 255;
		t11 = pe11 = t12 = pe12 = 5;
		// The perimeter limit is 4·(width+height); axis and Feret limits use the image diagonal.
		t13 = pe13 = 4 * (imp.getWidth() + imp.getHeight());
		t14 = pe14 = t15 = pe15 = t19 = pe19 = t20 = pe20 = Math
				.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight());
		t16 = pe16 = t17 = pe17 = t18 = pe18 = 1;
		
		// Create dialog box
		d.setFocusableWindowState(true);
		// Sliders come in blocks of six: three lower limits in one row, then the matching three
		// upper limits, so getSliders() indices 6k to 6k+2 are lower and 6k+3 to 6k+5 upper limits
		// of block k. dialogItemChanged depends on this exact order.
		d.addMessage("______________Log Area_______________________________"+
					 "Width________________________________Height__________");
		d.setInsets(0, 0, 0);
		// dialogItemChanged treats a two-decimal slider's scrollbar as holding the value times
		// 100.
		d.addSlider("Lower limit", 0.0, Math.log10(imp.getWidth() * imp.getHeight()), b1, 0.01);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, imp.getWidth(), b2);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, imp.getHeight(), b3);
		d.addSlider("Upper limit", 0.0, Math.log10(imp.getWidth() * imp.getHeight()), t1, 0.01);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, imp.getWidth(), t2);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, imp.getHeight(), t3);
		d.addMessage("______________Mean________________________________"+
					 "Mode_________________________________Median__________");
		d.addSlider("Lower limit", 0, 255, b4);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, 255, b5);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, 255, b6);
		d.addSlider("Upper limit", 0, 255, t4);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, 255, t5);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, 255, t6);
		d.addMessage("_________Minimum intensity______________________"+
					 "Maximum intensity____________________Log Integrated intensity____");
		d.addSlider("Lower limit", 0, 255, b7);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, 255, b8);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, Math.log10(255.0 * imp.getWidth() * imp.getHeight()), b9, 0.01);
		d.addSlider("Upper limit", 0, 255, t7);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, 255, t8);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, Math.log10(255.0 * imp.getWidth() * imp.getHeight()), t9, 0.01);
		d.addMessage("__________Standard deviation________________________"+
					 "Skewness_____________________________Kurtosis__________");
		d.addSlider("Lower limit", 0, 255, b10);
		d.addToSameRow();
		// One-decimal sliders are read back as the scrollbar value divided by 10.
		d.addSlider("Lower limit", -5, 5, b11, 0.1);
		d.addToSameRow();
		d.addSlider("Lower limit", -5, 5, b12, 0.1);
		d.addSlider("Upper limit", 0, 255, t10);
		d.addToSameRow();
		d.addSlider("Upper limit", -5, 5, t11, 0.1);
		d.addToSameRow();
		d.addSlider("Upper limit", -5, 5, t12, 0.1);
		d.addMessage("_____________Perimiter___________________________"+
					 "Major axis length_______________________Minor axis length______");
		d.addSlider("Lower limit", 0, 4 * (imp.getWidth() + imp.getHeight()), b13);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				b14);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				b15);
		d.addSlider("Upper limit", 0, 4 * (imp.getWidth() + imp.getHeight()), t13);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				t14);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				t15);
		d.addMessage("______________Circularity___________________________"+
					 "Roundness____________________________Solidity__________");
		d.addSlider("Lower limit", 0, 1, b16, 0.01);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, 1, b17, 0.01);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, 1, b18, 0.01);
		d.addSlider("Upper limit", 0, 1, t16, 0.01);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, 1, t17, 0.01);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, 1, t18, 0.01);
		d.addMessage("___________Maximum Feret________________________"+
					 "Minimum Feret__________________________Feret Angle________");
		d.addSlider("Lower limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				b19);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				b20);
		d.addToSameRow();
		d.addSlider("Lower limit", 0, 180, b21);
		d.addSlider("Upper limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				t19);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, Math.sqrt(imp.getWidth() * imp.getWidth() + imp.getHeight() * imp.getHeight()),
				t20);
		d.addToSameRow();
		d.addSlider("Upper limit", 0, 180, t21);
		d.setInsets(0,40,0);
		// The dialog's only checkbox, read with getNextBoolean() in dialogItemChanged.
		d.addCheckbox("Exclude edges", false);
		// From here each slider or checkbox change calls dialogItemChanged.
		d.addDialogListener(this);

		// show all ROIs on the image
		rm.runCommand("Show All");

		// create the GUI
		rm.setLocation((int) IJ.getScreenSize().getWidth() / 3, 0);
		// The manager occupies a sixth of the screen width, just right of the image window.
		rm.setSize((int) IJ.getScreenSize().getWidth() / 6, (int) IJ.getScreenSize().getHeight() / 2);
		rm.setVisible(true);
		d.centerDialog(false);
		d.setResizable(true);
		// Non-modal, so showing it does not block run(): the windows below are arranged while it
		// is open, and the listener fires while the user works.
		d.setModal(false);
		d.showDialog();
		Component[] c = d.getComponents();

		// Change size etc of GUI
		d.setLocation((int) IJ.getScreenSize().getWidth() / 2, 0);
		d.setSize((int) IJ.getScreenSize().getWidth() / 2, (int) IJ.getScreenSize().getHeight() - 35);
		// Moves the dialog's first component to leave a 20-pixel margin.
		c[0].setLocation(20, 20);
		d.doLayout();

		imageWin.setLocation(0, 0);
		imageWin.setSize((int) IJ.getScreenSize().getWidth() / 3, (int) IJ.getScreenSize().getHeight() / 2);
		// The mask copy is closed once the ROIs and measurements have been taken from it.
		imp.close();

		// The Results window fills the lower half of the screen, under the image window.
		textWindow.setLocation(0, screenHeight / 2);
		textWindow.setSize((int) IJ.getScreenSize().getWidth() / 2, screenHeight / 2 - 35);
		textWindow.setVisible(true);
	}

	/**
	 * Called on every slider or checkbox change. When any limit or the edge setting changes, it
	 * restores the full ROI set and deletes ROIs outside the limits; on every event it measures
	 * the ROIs kept on the original image.
	 */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {

		// Stays 0 unless the set is restored below: otherwise the manager already holds the
		// filtered ROIs, whose indices no longer match the rows of FD.
		int numOfRoi = 0;
		// Slider order follows the dialog layout in run(); changing that layout changes these
		// indices.
		Object[] ss = gd.getSliders().toArray();

		Scrollbar sb_lAl = (Scrollbar) ss[0];
		Scrollbar sb_lW = (Scrollbar) ss[1];
		Scrollbar sb_lH = (Scrollbar) ss[2];
		Scrollbar sb_uAl = (Scrollbar) ss[3];
		Scrollbar sb_uW = (Scrollbar) ss[4];
		Scrollbar sb_uH = (Scrollbar) ss[5];
		Scrollbar sb_lMe = (Scrollbar) ss[6];
		Scrollbar sb_lMo = (Scrollbar) ss[7];
		Scrollbar sb_lMed = (Scrollbar) ss[8];
		Scrollbar sb_uMe = (Scrollbar) ss[9];
		Scrollbar sb_uMo = (Scrollbar) ss[10];
		Scrollbar sb_uMed = (Scrollbar) ss[11];
		Scrollbar sb_lMi = (Scrollbar) ss[12];
		Scrollbar sb_lMa = (Scrollbar) ss[13];
		Scrollbar sb_lIi = (Scrollbar) ss[14];
		Scrollbar sb_uMi = (Scrollbar) ss[15];
		Scrollbar sb_uMa = (Scrollbar) ss[16];
		Scrollbar sb_uIi = (Scrollbar) ss[17];
		Scrollbar sb_lStd = (Scrollbar) ss[18];
		Scrollbar sb_lSke = (Scrollbar) ss[19];
		Scrollbar sb_lKur = (Scrollbar) ss[20];
		Scrollbar sb_uStd = (Scrollbar) ss[21];
		Scrollbar sb_uSke = (Scrollbar) ss[22];
		Scrollbar sb_uKur = (Scrollbar) ss[23];
		Scrollbar sb_lPe = (Scrollbar) ss[24];
		Scrollbar sb_lMaj = (Scrollbar) ss[25];
		Scrollbar sb_lMin = (Scrollbar) ss[26];
		Scrollbar sb_uPe = (Scrollbar) ss[27];
		Scrollbar sb_uMaj = (Scrollbar) ss[28];
		Scrollbar sb_uMin = (Scrollbar) ss[29];
		Scrollbar sb_lCir = (Scrollbar) ss[30];
		Scrollbar sb_lRou = (Scrollbar) ss[31];
		Scrollbar sb_lSol = (Scrollbar) ss[32];
		Scrollbar sb_uCir = (Scrollbar) ss[33];
		Scrollbar sb_uRou = (Scrollbar) ss[34];
		Scrollbar sb_uSol = (Scrollbar) ss[35];
		Scrollbar sb_lFM = (Scrollbar) ss[36];
		Scrollbar sb_lFmi = (Scrollbar) ss[37];
		Scrollbar sb_lFA = (Scrollbar) ss[38];
		Scrollbar sb_uFM = (Scrollbar) ss[39];
		Scrollbar sb_uFmi = (Scrollbar) ss[40];
		Scrollbar sb_uFA = (Scrollbar) ss[41];

		// Record the threshold values
		double s1 = Math.pow(10, sb_lAl.getValue() / 100.0);
		// Log sliders: a scrollbar value of 250 means 2.50, giving a limit of 10^2.5 ≈ 316.2.
		double e1 = Math.pow(10, sb_uAl.getValue() / 100.0);
		double s2 = sb_lW.getValue();
		double e2 = sb_uW.getValue();
		double s3 = sb_lH.getValue();
		double e3 = sb_uH.getValue();
		double s4 = sb_lMe.getValue();
		double e4 = sb_uMe.getValue();
		double s5 = sb_lMo.getValue();
		double e5 = sb_uMo.getValue();
		double s6 = sb_lMed.getValue();
		double e6 = sb_uMed.getValue();
		double s7 = sb_lMi.getValue();
		double e7 = sb_uMi.getValue();
		double s8 = sb_lMa.getValue();
		double e8 = sb_uMa.getValue();
		double s9 = Math.pow(10, sb_lIi.getValue() / 100.0);
		double e9 = Math.pow(10, sb_uIi.getValue() / 100.0);
		double s10 = sb_lStd.getValue();
		double e10 = sb_uStd.getValue();
		// One-decimal sliders: a scrollbar value of -12 gives -1.2.
		double s11 = sb_lSke.getValue() / 10.0;
		double e11 = sb_uSke.getValue() / 10.0;
		double s12 = sb_lKur.getValue() / 10.0;
		double e12 = sb_uKur.getValue() / 10.0;
		double s13 = sb_lPe.getValue();
		double e13 = sb_uPe.getValue();
		double s14 = sb_lMaj.getValue();
		double e14 = sb_uMaj.getValue();
		double s15 = sb_lMin.getValue();
		double e15 = sb_uMin.getValue();
		// Two-decimal 0 to 1 sliders: a scrollbar value of 50 gives 0.50.
		double s16 = sb_lCir.getValue() / 100.0;
		double e16 = sb_uCir.getValue() / 100.0;
		double s17 = sb_lRou.getValue() / 100.0;
		double e17 = sb_uRou.getValue() / 100.0;
		double s18 = sb_lSol.getValue() / 100.0;
		double e18 = sb_uSol.getValue() / 100.0;
		double s19 = sb_lFM.getValue();
		double e19 = sb_uFM.getValue();
		double s20 = sb_lFmi.getValue();
		double e20 = sb_uFmi.getValue();
		double s21 = sb_lFA.getValue();
		double e21 = sb_uFA.getValue();
		ExEdges = gd.getNextBoolean();

		// Determine data matrix to use
		if (ExEdges) {
			// Picks the matrix matching the ROI set that the checkbox selects.
			FD = SD2;
		} else {
			FD = SD;
		}

		// Changes to exclusion of edges or new roi items in numeric ranges
		if (ExEdges && (prevEdges != ExEdges || s1 != ps1 || s2 != ps2 || s3 != ps3 || s4 != ps4
				|| s5 != ps5 || s6 != ps6 || s7 != ps7 || s8 != ps8 || s9 != ps9 || s10 != ps10
				|| s11 != ps11 || s12 != ps12 || s13 != ps13 || s14 != ps14 || s15 != ps15
				|| s16 != ps16 || s17 != ps17 || s18 != ps18 || s19 != ps19 || s20 != ps20
				|| s21 != ps21 || e1 != pe1 || e2 != pe2 || e3 != pe3 || e4 != pe4 || e5 != pe5
				|| e6 != pe6 || e7 != pe7 || e8 != pe8 || e9 != pe9 || e10 != pe10 || e11 != pe11
				|| e12 != pe12 || e13 != pe13 || e14 != pe14 || e15 != pe15 || e16 != pe16
				|| e17 != pe17 || e18 != pe18 || e19 != pe19 || e20 != pe20 || e21 != pe21)) {
			// Edit selection and change ROImannager
			IJ.run(imp, "Select None", "");
			// Any limit change, or switching to excluding edges, restores all edge-free ROIs
			// before filtering, so ROIs come back when a limit is widened.
			if (rm.getCount() > 0) {
				rm.runCommand("reset");
			}
			for (int s = 0; s < tRoi2.length; s++) {
				rm.addRoi(tRoi2[s]);
			}
			// Sorting reproduces the order used when SD2 was measured.
			rm.runCommand("Sort");

			// A nonzero count enables the filter loop below.
			numOfRoi = rm.getCount();
			// Update variables
			prevEdges = ExEdges;
			FD = SD2;
		} else if (prevEdges != ExEdges || s1 != ps1 || s2 != ps2 || s3 != ps3 || s4 != ps4
				|| s5 != ps5 || s6 != ps6 || s7 != ps7 || s8 != ps8 || s9 != ps9 || s10 != ps10
				|| s11 != ps11 || s12 != ps12 || s13 != ps13 || s14 != ps14 || s15 != ps15
				|| s16 != ps16 || s17 != ps17 || s18 != ps18 || s19 != ps19 || s20 != ps20
				|| s21 != ps21 || e1 != pe1 || e2 != pe2 || e3 != pe3 || e4 != pe4 || e5 != pe5
				|| e6 != pe6 || e7 != pe7 || e8 != pe8 || e9 != pe9 || e10 != pe10 || e11 != pe11
				|| e12 != pe12 || e13 != pe13 || e14 != pe14 || e15 != pe15 || e16 != pe16
				|| e17 != pe17 || e18 != pe18 || e19 != pe19 || e20 != pe20 || e21 != pe21) {
			// Edit selection and change ROImannager
			IJ.run(imp, "Select None", "");
			// Any change with the checkbox off restores the full particle set in the sorted order
			// used for SD. With the box checked and nothing changed, neither branch runs and the
			// manager keeps its filtered ROIs.
			if (rm.getCount() > 0) {
				rm.runCommand("select all");
				rm.runCommand("delete");
			}
			for (int s = 0; s < tRoi.length; s++) {
				rm.addRoi(tRoi[s]);
			}
			rm.runCommand("Sort");
			rm.show();

			numOfRoi = rm.getCount();

			// Update variables
			prevEdges = ExEdges;
			FD = SD;
		}

		// Set old values to the new one
		ps1 = s1;
		// The current values become the reference for the next event, whether or not a rebuild
		// happened.
		ps2 = s2;
		ps3 = s3;
		ps4 = s4;
		ps5 = s5;
		ps6 = s6;
		ps7 = s7;
		ps8 = s8;
		ps9 = s9;
		ps10 = s10;
		ps11 = s11;
		ps12 = s12;
		ps13 = s13;
		ps14 = s14;
		ps15 = s15;
		ps16 = s16;
		ps17 = s17;
		ps18 = s18;
		ps19 = s19;
		ps20 = s20;
		ps21 = s21;
		pe1 = e1;
		pe2 = e2;
		pe3 = e3;
		pe4 = e4;
		pe5 = e5;
		pe6 = e6;
		pe7 = e7;
		pe8 = e8;
		pe9 = e9;
		pe10 = e10;
		pe11 = e11;
		pe12 = e12;
		pe13 = e13;
		pe14 = e14;
		pe15 = e15;
		pe16 = e16;
		pe17 = e17;
		pe18 = e18;
		pe19 = e19;
		pe20 = e20;
		pe21 = e21;

		// Excude ROI
		rt.reset();

		// Only a restored set is filtered; otherwise finalRoi keeps its earlier value.
		if (numOfRoi > 0) {

			// Walks from the last index down, so deleting index s leaves the indices of the ROIs
			// still to be checked unchanged.
			for (int s = numOfRoi - 1; s >= 0; s--) {

				rm.select(s);

				// A ROI survives only if each of the 21 properties lies within its limits, both
				// ends inclusive. Example: a circularity lower limit of 0.50 deletes a ROI whose
				// FD[s][18] is 0.42.
				if (FD[s][0] < s1 || FD[s][0] > e1 								// AREA
						|| FD[s][13] < s2 || FD[s][13] > e2 								// WIDTH
						|| FD[s][14] < s3 || FD[s][14] > e3 								// HEIGTH
						|| FD[s][1] < s4 || FD[s][1] > e4 									// MEAN
						|| FD[s][3] < s5 || FD[s][3] > e5 									// MODE
						|| FD[s][21] < s6 || FD[s][21] > e6 								// MEDIAN
						|| FD[s][4] < s7 || FD[s][4] > e7 									// MIN
						|| FD[s][5] < s8 || FD[s][5] > e8 									// MAX
						|| FD[s][25] < s9 || FD[s][25] > e9 								// TOTAL
						|| FD[s][2] < s10 || FD[s][2] > e10 								// STDEV
						|| FD[s][22] < s11 || FD[s][22] > e11 								// SKEW
						|| FD[s][23] < s12 || FD[s][23] > e12 								// KURT
						|| FD[s][10] < s13 || FD[s][10] > e13 								// PERI
						|| FD[s][15] < s14 || FD[s][15] > e14 								// MAJOR
						|| FD[s][16] < s15 || FD[s][16] > e15 								// MINOR
						|| FD[s][18] < s16 || FD[s][18] > e16 								// CIRC
						|| FD[s][32] < s17 || FD[s][32] > e17 								// ROUND
						|| FD[s][33] < s18 || FD[s][33] > e18 								// SALIDITY
						|| FD[s][19] < s19 || FD[s][19] > e19 								// MAX FERET
						|| FD[s][30] < s20 || FD[s][30] > e20								// MIN FERET
						|| FD[s][29] < s21 || FD[s][29] > e21								// ANGLE
				) {

					rm.select(s);
					rm.runCommand("Delete");
				}
			}
			rm.runCommand("Deselect");
			// Snapshot of the ROIs that passed the filter.
			finalRoi = rm.getRoisAsArray();
		}

		// measure
		for (int i = 0; i < rm.getCount(); i++) {
			// Measures each remaining ROI on imp2, adding one Results row per ROI.
			rm.select(i);
			IJ.run(imp2, "Measure", "");
		}
		// Returning true marks the dialog input as valid.
		return true;
	}
}
