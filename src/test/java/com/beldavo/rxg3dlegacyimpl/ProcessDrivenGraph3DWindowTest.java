/*
 * JUnit tests for ProcessDrivenGraph3DWindow's drawing thread, buffered-data handoff, range
 * fitting, image-slot syncing, file and text loading, and plot listeners. Each test gets its
 * window through started(), which records it and blocks in waitForInterruptable. close() then
 * clears th to stop the render loop and disposes every window.
 */
package com.beldavo.rxg3dlegacyimpl;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import rxvesapi.process.driver.GraphicsProcessDriver;

/* Xvfb の下で実行する */
public class ProcessDrivenGraph3DWindowTest {

	private ArrayList<ProcessDrivenGraph3DWindow> windows = new ArrayList<>();

	private ProcessDrivenGraph3DWindow started (ProcessDrivenGraph3DWindow w) {
		// Recorded before waiting, so close() still disposes the window if the wait fails.
		windows.add(w);
		w.waitForInterruptable();
		return w;
	}

	@After
	public void close () {
		for (ProcessDrivenGraph3DWindow w : windows) {
			w.th = null;
			w.dispose();
		}
	}

	private static File file (String text) throws Exception {
		File f = File.createTempFile("rg3d", ".txt");
		f.deleteOnExit();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void startsEmptyAndDrawsTheBox () {
		BufferedImage img = (BufferedImage) started(new ProcessDrivenGraph3DWindow()).getImage();
		// Pixel (0, 0) is taken as the white background; over 1000 other pixels show that the box
		// and labels were drawn without any data.
		int white = img.getRGB(0, 0), other = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) if (img.getRGB(x, y) != white) other++;
		}
		assertTrue(other > 1000);
	}

	@Test
	public void bufferedDataReplacesSystemsAndFitsRanges () throws Exception {
		ProcessDrivenGraph3DWindow w = started(new ProcessDrivenGraph3DWindow());
		// The d = 3 round sets the expected ranges: x spans {0, 3} and {-3, 0}, y reaches 2, and z
		// starts at 5. Two systems rather than four show that the buffer replaces the list.
		for (double d : new double[] { 1, 3 }) {
			w.xDataBuffer = new double[][][] { { { 0, d } }, { { -d, 0 } } };
			w.yDataBuffer = new double[][][] { { { 0, 1 } }, { { 0, 2 } } };
			w.zDataBuffer = new double[][][] { { { 5, 6 } }, { { 7, 8 } } };
			w.dataBuffered = true;
			w.scheduleInterruptionTimer();
			w.waitForInterruptable();
		}
		assertFalse(w.dataBuffered);
		assertEquals(2, w.systems.size());
		assertSame(w.xDataBuffer[1], w.systems.get(1)[0]);
		assertEquals(3, w.getXMax(), 0);
		assertEquals(-3, w.getXMin(), 0);
		assertEquals(2, w.getYMax(), 0);
		assertEquals(5, w.getZMin(), 0);

		// 描画が済んだ所で渡すと、待っても待たなくても毎回設定される
		for (int i = 0; i < 400; i++) {
			while (!w.isInterruptible()) Thread.sleep(1);
			// Each round starts from an idle window; even rounds block in waitForInterruptable,
			// and odd ones poll up to 500 × 2 ms = 1 s for the flag to clear.
			w.dataBuffered = true;
			w.scheduleInterruptionTimer();
			if (i % 2 == 0) w.waitForInterruptable();
			else for (int t = 0; w.dataBuffered && t < 500; t++) Thread.sleep(2);
			assertFalse(w.dataBuffered);
		}
	}

	@Test
	public void fitRangeRules () {
		ProcessDrivenGraph3DWindow w = started(new ProcessDrivenGraph3DWindow());
		double d[] = { 2, -1, 5 }, none[] = {};
		// With d = {2, -1, 5}, a reset gives 5..-1; widening with {0, 7} then raises xMax to 7 and
		// keeps -1.
		w.fitRange(d, d, d, true, false);
		assertEquals(5, w.getXMax(), 0);
		assertEquals(-1, w.getXMin(), 0);
		w.fitRange(new double[] { 0, 7 }, d, d, false, false);
		assertEquals(7, w.getXMax(), 0);
		assertEquals(-1, w.getXMin(), 0);
		w.automaticSetRangeY = false;
		// Empty data with a reset leaves the extremes at -MAX_VALUE and MAX_VALUE, while Y, no
		// longer automatic, keeps 5.
		w.fitRange(none, none, none, true, true);
		assertEquals(-Double.MAX_VALUE, w.getXMax(), 0);
		assertEquals(Double.MAX_VALUE, w.getZMin(), 0);
		assertEquals(5, w.getYMax(), 0);
	}

	@Test
	public void imageSyncFollowsTheDriverSlot () {
		ProcessDrivenGraph3DWindow w = started(new ProcessDrivenGraph3DWindow());
		GraphicsProcessDriver driver = new GraphicsProcessDriver();
		driver.image = new Image[1];
		w.graphicsDriver = driver;
		w.imageID = 0;
		// The slot starts equal to lastImage, so the next image is expected to go into both.
		w.lastImage = driver.image[0] = w.getImage();
		w.imageSync = true;
		w.repaintGraph();
		w.waitForInterruptable();
		assertSame(w.getImage(), driver.image[0]);
		assertSame(w.getImage(), w.lastImage);

		// Replacing the slot from outside breaks the match; the window is expected to stop syncing
		// and leave the slot alone.
		driver.image[0] = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		w.repaintGraph();
		w.waitForInterruptable();
		assertFalse(w.imageSync);
		assertNull(w.graphicsDriver);
		assertNotSame(w.getImage(), driver.image[0]);
	}

	@Test
	public void filesGivenAsArgumentsAreDrawn () throws Exception {
		// File a has two rows split by a blank line, and b is one comma-and-tab row. Ranges widen
		// across both files: xMin -4 comes from b and zMin 0 from a.
		File a = file("0 0 0\n1 0 1\n\n0 1 2\n1 1 3\n"), b = file("-4,\t5, 1\n2, 6, 9\n");
		ProcessDrivenGraph3DWindow w = started(new ProcessDrivenGraph3DWindow(new String[] { a.getPath(), b.getPath() }));
		assertEquals(2, w.systems.size());
		assertEquals(2, w.systems.get(0)[0].length);
		assertArrayEquals(new double[] { 2, 3 }, w.systems.get(0)[2][1], 0);
		assertEquals(1, w.systems.get(1)[0].length);
		assertEquals(-4, w.getXMin(), 0);
		assertEquals(6, w.getYMax(), 0);
		assertEquals(9, w.getZMax(), 0);
		assertEquals(0, w.getZMin(), 0);
	}

	@Test
	public void missingFileIsReportedAndOthersLoad () throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Stdout is captured so the error text can be checked, and it is restored in finally even
		// if construction fails.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		ProcessDrivenGraph3DWindow w;
		try {
			w = started(new ProcessDrivenGraph3DWindow(new String[] { "nosuch.txt", file("1 2 3\n4 5 6\n").getPath() }));
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString("UTF-8").contains("エラー003"));
		assertTrue(buf.toString("UTF-8").contains("nosuch.txt"));
		assertEquals(1, w.systems.size());
		assertEquals(4, w.getXMax(), 0);
		assertNotNull(w.getImage());
	}

	@Test
	public void decodedTextIsDrawn () {
		// Three blank lines make one row break, giving two rows of two points with z reaching 2.
		ProcessDrivenGraph3DWindow w = started(new ProcessDrivenGraph3DWindow("0 0 0\n1 0 1\n\n\n0 1 0\n1 1 2", null));
		assertEquals(1, w.systems.size());
		assertEquals(2, w.systems.get(0)[1].length);
		assertEquals(2, w.getZMax(), 0);
		assertNotNull(w.getImage());
	}

	@Test
	public void plotListenersHearEachRequestEnd () {
		ProcessDrivenGraph3DWindow w = started(new ProcessDrivenGraph3DWindow());
		AtomicInteger requested = new AtomicInteger(), canceled = new AtomicInteger(), finished = new AtomicInteger();
		w.addPlotListener(new RG3DPlotListener() {
			public void plottingRequested () { requested.incrementAndGet(); }
			public void plottingCanceled () { canceled.incrementAndGet(); }
			public void plottingFinished () { finished.incrementAndGet(); }
		});
		// Twenty quick requests mostly merge; each ends as either canceled or finished, and at
		// least one draw completes.
		for (int i = 0; i < 20; i++) w.repaintGraph();
		w.waitForInterruptable();
		assertEquals(20, requested.get());
		assertEquals(requested.get(), canceled.get() + finished.get());
		assertTrue(finished.get() >= 1);
	}

}
