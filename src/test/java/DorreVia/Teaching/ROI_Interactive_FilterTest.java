/*
 * Drives the plug-in end to end on a drawn particle image. drawImage saves the TIFF once per
 * class. start runs the plug-in's main on its own thread, sets a threshold, answers the wait
 * dialog and keeps the resulting Filter tool dialog in d. Each test then works that dialog's
 * sliders, text field or checkbox on the event thread. It reads back the ROI Manager and the
 * Results table and compares them with areas worked out from P. closeAll disposes the dialog and
 * every open image after each test, so the next start finds only its own windows.
 */
package DorreVia.Teaching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.gui.WaitForUserDialog;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;

import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plug-in through its main on a drawn image, answers the threshold wait as a user
 * would, and works the Filter tool. Needs a display (Xvfb on a headless machine).
 */
public class ROI_Interactive_FilterTest {

	// Dark particles {x, y, width, height, grey} on a white image, in sorted (top to
	// bottom) order. The second touches the left border, the last the bottom border; the third
	// is a square, whose roundness ImageJ gives as just above 1.
	static final int[][] P = { { 40, 10, 25, 16, 60 }, { 0, 50, 40, 30, 30 }, { 100, 60, 40, 40, 90 },
			{ 180, 110, 30, 20, 120 }, { 60, 150, 50, 30, 20 }, { 200, 236, 30, 20, 100 } };
	/**
	 * OFF_BORDER leaves out entries 1 and 5: particle 1 has x = 0, and particle 5 ends at y 236 +
	 * 20 = 256, the edge of the image drawn in drawImage.
	 */
	static final int[] ALL = { 0, 1, 2, 3, 4, 5 }, OFF_BORDER = { 0, 2, 3, 4 };
	static String tif;

	/**
	 * Set by start to the showing dialog titled Filter tool; it stays null if none is found, which
	 * closeAll allows for.
	 */
	GenericDialog d;

	@BeforeClass
	public static void drawImage() throws Exception {
		tif = draw(256);
	}

	/** Saves the particles of P on a white size x size image as a TIFF and returns its path. */
	static String draw(int size) throws Exception {
		ByteProcessor ip = new ByteProcessor(size, size);
		// The whole image is filled white first, then each particle rectangle with its own grey,
		// so every particle is a uniform block darker than the background.
		ip.setValue(255);
		ip.fill();
		for (int[] p : P) {
			ip.setValue(p[4]);
			ip.setRoi(p[0], p[1], p[2], p[3]);
			ip.fill();
		}
		File f = File.createTempFile("particles", ".tif");
		f.deleteOnExit();
		IJ.saveAsTiff(new ImagePlus("particles", ip), f.getPath());
		return f.getPath();
	}

	void start() throws Exception {
		start(tif);
	}

	/** Starts the plug-in as its main does and thresholds the duplicate at 0-150. */
	void start(String image) throws Exception {
		Thread main = new Thread(() -> ROI_Interactive_Filter.main(new String[] { image }));
		main.start();
		WaitForUserDialog wf = null;
		// Polls until the wait dialog is showing and the main thread is in WAITING, so the
		// threshold is set only while main is paused; the loop also stops if main ends first,
		// leaving wf null for the assertion below.
		while (main.isAlive() && (wf == null || main.getState() != Thread.State.WAITING)) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof WaitForUserDialog && w.isShowing())
					wf = (WaitForUserDialog) w;
		}
		assertNotNull("no threshold wait", wf);
		// The range 0-150 takes in every particle grey (the largest is 120) and leaves out the 255
		// background.
		IJ.setThreshold(WindowManager.getCurrentImage(), 0, 150);
		// Closing the wait dialog on the event thread lets main go on; the Filter tool dialog is
		// looked up only after main has returned or the 60 s join has run out.
		EventQueue.invokeAndWait(wf::close);
		main.join(60000);
		for (Window w : Window.getWindows())
			if (w instanceof GenericDialog && "Filter tool".equals(((GenericDialog) w).getTitle()) && w.isShowing())
				d = (GenericDialog) w;
	}

	@After
	public void closeAll() throws Exception {
		EventQueue.invokeAndWait(() -> {
			if (d != null)
				d.dispose();
			// getIDList gives null when no image is open, hence the empty array.
			for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
				ImagePlus imp = WindowManager.getImage(id);
				// Clearing changes keeps close from asking to save.
				imp.changes = false;
				imp.close();
			}
		});
	}

	/** Indices into P of the ROIs in the manager, in manager order. */
	static int[] kept() {
		List<Integer> k = new ArrayList<>();
		// Each ROI is matched to a particle by its bounding rectangle; a ROI whose bounds match no
		// particle adds nothing to the result.
		for (Roi roi : RoiManager.getInstance().getRoisAsArray())
			for (int i = 0; i < P.length; i++)
				if (roi.getBounds().equals(new Rectangle(P[i][0], P[i][1], P[i][2], P[i][3])))
					k.add(i);
		return k.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The Results rows, one area per row. */
	static double[] resultAreas() {
		ResultsTable rt = ResultsTable.getResultsTable();
		double[] a = new double[rt.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = rt.getValue("Area", i);
		return a;
	}

	static double[] areas(int... particles) {
		double[] a = new double[particles.length];
		for (int i = 0; i < a.length; i++)
			a[i] = P[particles[i]][2] * P[particles[i]][3];
		return a;
	}

	/** Moves slider i to value as a click in its trough would. */
	void slide(int i, int value) throws Exception {
		Scrollbar sb = (Scrollbar) d.getSliders().get(i);
		EventQueue.invokeAndWait(() -> {
			sb.setValue(value);
			// setValue alone fires no listener, so the adjustment event is dispatched by hand as a
			// TRACK change.
			sb.dispatchEvent(new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		});
		// This empty task runs after anything the listener queued on the event thread, so the
		// checks that follow see its result.
		EventQueue.invokeAndWait(() -> { });
	}

	void excludeEdges(boolean state) throws Exception {
		Checkbox cb = (Checkbox) d.getCheckboxes().get(0);
		EventQueue.invokeAndWait(() -> {
			cb.setState(state);
			// As with the sliders, setState fires no item listener, so the event is sent directly.
			cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	@Test
	public void startsFromMainAndMeasuresEachParticleOnce() throws Exception {
		start();
		assertArrayEquals(ALL, kept());
		// Reads GenericDialog's private listener list by reflection and takes its first entry as
		// the plug-in instance whose SD and SD2 are checked against P below.
		Field listeners = GenericDialog.class.getDeclaredField("dialogListeners");
		listeners.setAccessible(true);
		ROI_Interactive_Filter plugin = (ROI_Interactive_Filter) ((List<?>) listeners.get(d)).get(0);
		for (int i = 0; i < P.length; i++) {
			assertEquals(P[i][2] * P[i][3], plugin.SD[i][0], 0);
			assertEquals(P[i][4], plugin.SD[i][1], 0);
		}
		// SD2 rows follow OFF_BORDER order, so row i is checked against particle OFF_BORDER[i].
		for (int i = 0; i < OFF_BORDER.length; i++)
			assertEquals(P[OFF_BORDER[i]][4], plugin.SD2[i][1], 0);
		assertEquals(42, d.getSliders().size());
		assertEquals("Exclude edges", ((Checkbox) d.getCheckboxes().get(0)).getLabel());
	}

	@Test
	public void logAreaLowerLimitKeepsLargerParticles() throws Exception {
		start();
		slide(0, 300); // Log Area lower limit 3.00: 1000 px
		// The areas are 400, 1200, 1600, 600, 1500 and 600, so only particles 1, 2 and 4 exceed
		// 1000 px.
		assertArrayEquals(new int[] { 1, 2, 4 }, kept());
		assertArrayEquals(areas(1, 2, 4), resultAreas(), 0);
	}

	@Test
	public void largeImageKeepsParticlesBelowTheIntegratedIntensityMaximum() throws Exception {
		// These are the same particles on a 3000 x 3000 image, where particle 5 no longer touches
		// the border.
		start(draw(3000));
		slide(0, 100); // Log Area lower limit 1.00: 10 px
		assertArrayEquals(ALL, kept());
	}

	@Test
	public void eventWithUnchangedLimitsKeepsTheSameRois() throws Exception {
		start();
		slide(0, 300);
		TextField tf = (TextField) d.getNumericFields().get(0);
		// Fires a text event without editing the field, so the limits are unchanged; the manager
		// and Results must still hold each kept particle exactly once.
		EventQueue.invokeAndWait(() -> tf.dispatchEvent(new TextEvent(tf, TextEvent.TEXT_VALUE_CHANGED)));
		assertArrayEquals(new int[] { 1, 2, 4 }, kept());
		assertArrayEquals(areas(1, 2, 4), resultAreas(), 0);
	}

	@Test
	public void excludeEdgesDropsBorderParticlesUntilUnchecked() throws Exception {
		start();
		excludeEdges(true);
		assertArrayEquals(OFF_BORDER, kept());
		assertArrayEquals(areas(OFF_BORDER), resultAreas(), 0);
		// Unchecking must bring back both border particles, 1 and 5.
		excludeEdges(false);
		assertArrayEquals(ALL, kept());
	}
}
