/*
 * Abstract Swing window that renders grids of 3D points as a shaded surface inside a fixed-angle
 * box, with the drawing done on its own thread. Data comes in through decode or addSystem and is
 * kept in systems, whose monitor also guards the requested and drawing flags. repaintGraph raises
 * requested and wakes run, which snapshots the list, draws outside the lock, publishes the image
 * through a volatile field and repaints the panel that init installed. init must come before
 * start, and subclasses supply fitRange and error. Clearing th ends run after its current draw or
 * 100 ms wait.
 */
package com.beldavo.rxg3dlegacyimpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

/* ３次元グラフのウィンドウ（描画は専用のスレッドで行う） */
public abstract class rg3d extends JFrame implements Runnable {

	/* 描画スレッド（null にすると止まる） */
	public volatile Thread th = null;

	/* 軸の範囲と範囲の自動設定 */
	public double xMax, xMin, yMax, yMin, zMax, zMin;
	public boolean automaticSetRangeX = true;
	public boolean automaticSetRangeY = true;
	public boolean automaticSetRangeZ = true;

	/* 系の並び：系 { x, y, z } の点 j（行 i）は (x[i][j], y[i][j], z[i][j])。描画の依頼の錠も兼ねる */
	public ArrayList<double[][][]> systems = new ArrayList<>();

	/* 描画の依頼・実行中・最新の画像 */
	private boolean requested = false, drawing = false;
	private volatile Image image = null;

	/* 描画の依頼の行方を知らせる相手 */
	private CopyOnWriteArrayList<RG3DPlotListener> listeners = new CopyOnWriteArrayList<>();

	/* 投影の中心と倍率 */
	private double cx, cy, sc;

	/**
	 * The panel stretches the latest image to its own size, so after a resize the old image is
	 * shown scaled until the next draw.
	 */
	public void init () {
		getContentPane().add(new JPanel() {
			public void paintComponent (Graphics g) {
				super.paintComponent(g);
				if (image != null) g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
			}
		});
		validate();
		xMax = yMax = zMax = 1.0;
		xMin = yMin = zMin = -1.0;
		automaticSetRangeX = automaticSetRangeY = automaticSetRangeZ = true;
	}

	/* 作業中のディレクトリのファイルを読み込んで描画を始める */
	public void init (String args[], int initialMode) {
		// An IOException is reported as error(3, name) and the file is skipped, so later files
		// still load; a malformed line makes decode throw, and that exception is not caught here.
		init();
		for (String name : args) {
			try {
				decode(Files.readString(Path.of(name)));
			} catch (IOException ex) {
				error(3, name);
			}
		}
		// Raises the request before the thread exists, so run draws on its first pass instead of
		// idling.
		repaintGraph();
		start();
	}

	public void start () {
		if (th == null) {
			th = new Thread(this);
			th.start();
		}
	}

	/* データの文字列（一行一点 x y z、空行で格子の行が変わる）を一つの系にする */
	public void decode (String exp) {
		ArrayList<ArrayList<double[]>> rows = new ArrayList<>();
		ArrayList<double[]> row = new ArrayList<>();
		// Appending a newline and keeping trailing empties with -1 makes the last element blank,
		// so the final row is flushed even without a closing blank line: "1 2 3\n4 5 6" splits
		// into "1 2 3", "4 5 6" and "", and the "" closes the row.
		for (String line : (exp + "\n").split("\\R", -1)) {
			if (!line.isBlank()) {
				String v[] = line.trim().split("[\\s,]+");
				row.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) });
			} else if (!row.isEmpty()) {
				rows.add(row);
				row = new ArrayList<>();
			}
		}
		double x[][] = new double[rows.size()][], y[][] = new double[rows.size()][], z[][] = new double[rows.size()][];
		for (int i = 0; i < rows.size(); i++) {
			int n = rows.get(i).size();
			x[i] = new double[n]; y[i] = new double[n]; z[i] = new double[n];
			for (int j = 0; j < n; j++) {
				double p[] = rows.get(i).get(j);
				x[i][j] = p[0]; y[i][j] = p[1]; z[i][j] = p[2];
			}
		}
		// Taken before addSystem, so resetRange is true only when this is the first system in the
		// list.
		boolean first = systems.isEmpty();
		addSystem(x, y, z);
		fitRange(x, y, z, first, false);
	}

	public abstract void fitRange (double xData[][], double yData[][], double zData[][], boolean resetRange, boolean waitInterruptable);

	protected abstract void error (int errorNumber, String fileName);

	public void addSystem (double x[][], double y[][], double z[][]) {
		synchronized (systems) {
			systems.add(new double[][][] { x, y, z });
		}
	}

	public void format_NOREPAINT () {
		synchronized (systems) {
			systems.clear();
		}
	}

	/**
	 * Nothing checks the order: with max equal to min, norm maps every value to 0, and with max
	 * below min, inside rejects every point.
	 */
	public void setXRange (double max, double min) {
		xMax = max; xMin = min;
		repaintGraph();
	}

	public void setYRange (double max, double min) {
		yMax = max; yMin = min;
		repaintGraph();
	}

	public void setZRange (double max, double min) {
		zMax = max; zMin = min;
		repaintGraph();
	}

	public double getXMax () { return xMax; }
	public double getXMin () { return xMin; }
	public double getYMax () { return yMax; }
	public double getYMin () { return yMin; }
	public double getZMax () { return zMax; }
	public double getZMin () { return zMin; }

	public boolean isAutomaticSetRangeX () { return automaticSetRangeX; }
	public boolean isAutomaticSetRangeY () { return automaticSetRangeY; }
	public boolean isAutomaticSetRangeZ () { return automaticSetRangeZ; }

	public void addPlotListener (RG3DPlotListener listener) {
		listeners.add(listener);
	}

	/* 描画を依頼する（描画前の依頼は一つにまとまり、前の依頼は破棄になる） */
	public void repaintGraph () {
		// Listeners hear of the request before the flag is set. Each call then ends in one
		// plottingCanceled here, if an earlier request was still waiting and gets merged, or else
		// in the plottingFinished of the draw that takes it.
		for (RG3DPlotListener l : listeners) l.plottingRequested();
		boolean merged;
		synchronized (systems) {
			merged = requested;
			requested = true;
			systems.notifyAll();
		}
		if (merged) {
			for (RG3DPlotListener l : listeners) l.plottingCanceled();
		}
	}

	/* 描画スレッドが動いていて、依頼も描画中も無い */
	public boolean isInterruptible () {
		// th is read once, so a concurrent th = null cannot slip in between the null check and
		// isAlive.
		Thread t = th;
		synchronized (systems) {
			return t != null && t.isAlive() && !requested && !drawing;
		}
	}

	public Image getImage () {
		return image;
	}

	/* 画像ができた時に呼ばれる */
	public void imageRegenerated () {
	}

	/* 描画スレッド */
	public void run () {
		Thread me = Thread.currentThread();
		while (th == me) {
			ArrayList<double[][][]> list;
			synchronized (systems) {
				if (!requested) {
					try {
						// The 100 ms limit makes the loop recheck th even when no notify comes; an
						// interrupt is swallowed and the loop goes on.
						systems.wait(100);
					} catch (InterruptedException ex) {};
					continue;
				}
				drawing = true;
				// Cleared before drawing, so a repaintGraph that arrives during this draw is not
				// merged into it and triggers one more pass.
				requested = false;
				// Copying the list keeps addSystem or format_NOREPAINT from disturbing the
				// iteration; the arrays inside are still shared.
				list = new ArrayList<>(systems);
			}
			image = draw(list);
			imageRegenerated();
			for (RG3DPlotListener l : listeners) l.plottingFinished();
			repaint();
			synchronized (systems) {
				// Cleared only after the image, hook, listeners and repaint, so isInterruptible
				// turns true once the whole pass is done.
				drawing = false;
			}
		}
	}

	/* 範囲の箱と系を新しい画像に描く */
	private Image draw (ArrayList<double[][][]> list) {
		int w = getContentPane().getWidth(), h = getContentPane().getHeight();
		if (w <= 0 || h <= 0) { w = 640; h = 480; }
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		cx = w / 2.0; cy = h / 2.0; sc = Math.min(w / 3.6, h / 3.9);

		/* 箱 */
		g.setColor(Color.gray);
		// Each sign pair (a, b) fixes two coordinates at ±1 and draws one edge along each axis: 4
		// pairs × 3 gives the 12 edges of the normalized cube.
		for (int a = -1; a <= 1; a += 2) {
			for (int b = -1; b <= 1; b += 2) {
				line(g, -1, a, b, 1, a, b);
				line(g, a, -1, b, a, 1, b);
				line(g, a, b, -1, a, b, 1);
			}
		}
		/* 格子の各区画を二つの三角形に分け、範囲内のものを奥から描く */
		ArrayList<RG3DTriangle> tri = new ArrayList<>();
		for (double s[][][] : list) {
			double x[][] = s[0], y[][] = s[1], z[][] = s[2];
			// Cell (i, j)–(i+1, j+1) becomes two triangles sharing the edge from (i, j+1) to (i+1,
			// j). j stops at the shorter of the two rows, and a one-row system yields no
			// triangles.
			for (int i = 0; i + 1 < x.length; i++) {
				for (int j = 0; j + 1 < x[i].length && j + 1 < x[i + 1].length; j++) {
					tri.add(new RG3DTriangle(x[i][j], y[i][j], z[i][j], x[i][j + 1], y[i][j + 1], z[i][j + 1], x[i + 1][j], y[i + 1][j], z[i + 1][j]));
					tri.add(new RG3DTriangle(x[i + 1][j + 1], y[i + 1][j + 1], z[i + 1][j + 1], x[i][j + 1], y[i][j + 1], z[i][j + 1], x[i + 1][j], y[i + 1][j], z[i + 1][j]));
				}
			}
		}
		ArrayList<double[]> face = new ArrayList<>();
		for (RG3DTriangle t : tri) {
			if (!inside(t.x[0], t.y[0], t.z[0]) || !inside(t.x[1], t.y[1], t.z[1]) || !inside(t.x[2], t.y[2], t.z[2])) continue;
			// Layout: f[0] is the summed depth, f[1..3] the screen x, f[4..6] the screen y, and
			// f[7] the colour value in 0..1.
			double f[] = new double[8];
			for (int k = 0; k < 3; k++) {
				double p[] = project(t.x[k], t.y[k], t.z[k]);
				f[1 + k] = p[0]; f[4 + k] = p[1]; f[0] += p[2];
			}
			// Maps the mean z from -1..1 to 0..1; with zMin 0, zMax 4 and a mean of 1, norm gives
			// -0.5 and f[7] = 0.25.
			f[7] = (norm((t.z[0] + t.z[1] + t.z[2]) / 3, zMin, zMax) + 1) / 2;
			face.add(f);
		}
		// Sorting by decreasing depth sum paints the larger-depth faces first so later ones cover
		// them; the sum orders the same as the mean.
		face.sort((a, b) -> Double.compare(b[0], a[0]));
		for (double f[] : face) {
			Polygon pol = new Polygon();
			for (int k = 0; k < 3; k++) pol.addPoint((int) Math.round(f[1 + k]), (int) Math.round(f[4 + k]));
			g.setColor(Color.getHSBColor((float) (0.66 * (1 - f[7])), 0.7f, 1.0f));
			g.fillPolygon(pol);
			g.setColor(Color.darkGray);
			g.drawPolygon(pol);
		}

		/* 一行だけの系は点を結ぶ線 */
		g.setColor(Color.blue);
		for (double s[][][] : list) {
			if (s[0].length != 1) continue;
			double x[] = s[0][0], y[] = s[1][0], z[] = s[2][0];
			for (int j = 0; j + 1 < x.length; j++) {
				if (inside(x[j], y[j], z[j]) && inside(x[j + 1], y[j + 1], z[j + 1])) {
					double p[] = project(x[j], y[j], z[j]), q[] = project(x[j + 1], y[j + 1], z[j + 1]);
					g.drawLine((int) p[0], (int) p[1], (int) q[0], (int) q[1]);
				}
			}
		}
		/* 軸の名前と範囲 */
		g.setColor(Color.black);
		label(g, "X", 0, -1.4, -1);
		label(g, fmt(xMin), -1, -1.2, -1);
		label(g, fmt(xMax), 1, -1.2, -1);
		label(g, "Y", 1.4, 0, -1);
		label(g, fmt(yMin), 1.25, -0.8, -1);
		label(g, fmt(yMax), 1.2, 1, -1);
		label(g, "Z", -1.35, 1.35, 0);
		label(g, fmt(zMin), -1.2, 1.2, -1);
		label(g, fmt(zMax), -1.2, 1.2, 1);
		g.dispose();
		return img;
	}

	/* 範囲の中か */
	private boolean inside (double x, double y, double z) {
		return xMin <= x && x <= xMax && yMin <= y && y <= yMax && zMin <= z && z <= zMax;
	}

	/* 範囲を -1 ～ 1 に */
	private static double norm (double v, double min, double max) {
		double span = max - min;
		// Maps min..max onto -1..1: with min -3 and max 3, v 0 gives 0 and v 3 gives 1; a zero or
		// negative span gives 0.
		return span > 0 ? 2 * (v - min) / span - 1 : 0;
	}

	/* データの点の画面上の位置と奥行き */
	private double[] project (double x, double y, double z) {
		return view(norm(x, xMin, xMax), norm(y, yMin, yMax), norm(z, zMin, zMax));
	}

	/* 正規化した点 (u, v, w) を一定の角度から見た画面上の位置と奥行き */
	private double[] view (double u, double v, double w) {
		// Turns the point 30° about the vertical axis, then tilts it by 25°. Returns screen x,
		// screen y (subtracted because AWT y grows downward) and a depth; the origin maps to (cx,
		// cy, 0).
		double a = Math.toRadians(30), e = Math.toRadians(25);
		double px = u * Math.cos(a) - v * Math.sin(a), d = u * Math.sin(a) + v * Math.cos(a);
		return new double[] { cx + sc * px, cy - sc * (w * Math.cos(e) + d * Math.sin(e)), d * Math.cos(e) - w * Math.sin(e) };
	}

	private void line (Graphics2D g, double u0, double v0, double w0, double u1, double v1, double w1) {
		double p[] = view(u0, v0, w0), q[] = view(u1, v1, w1);
		g.drawLine((int) p[0], (int) p[1], (int) q[0], (int) q[1]);
	}

	private void label (Graphics2D g, String text, double u, double v, double w) {
		double p[] = view(u, v, w);
		g.drawString(text, (int) p[0] - g.getFontMetrics().stringWidth(text) / 2, (int) p[1] + 5);
	}

	private static String fmt (double v) {
		// Three significant digits: 1.0 gives "1.00" and 12345 gives "1.23e+04".
		return String.format("%.3g", v);
	}

}
