/*
 * Shows a 3D graph window that accepts data buffered from another thread and applies it only once
 * the graph reports it can be interrupted. A background timer polls isInterruptible every 10 ms,
 * then, under the window's lock, adds any buffered systems, fits the axis ranges and clears
 * itself. waitForInterruptable starts such a timer if none exists and blocks until it finishes.
 * imageRegenerated keeps one slot of a graphics driver's image array in step with the window's
 * latest image.
 */
package com.beldavo.rxg3dlegacyimpl;

import java.awt.Image;
import java.io.File;
import java.security.AccessControlException;

import javax.swing.WindowConstants;

import rxvesapi.process.driver.GraphicsProcessDriver;

public class ProcessDrivenGraph3DWindow extends rg3d {

	/* データのバッファ関連 */
	public boolean dataBuffered = false;
	/**
	 * When dataBuffered is true, the next timer completion adds these as systems and clears the
	 * flag; y and z are indexed by each x system index, so they need at least as many entries as
	 * x.
	 */
	public double xDataBuffer[][][] = null;
	public double yDataBuffer[][][] = null;
	public double zDataBuffer[][][] = null;

	/* 割り込み可能な状態になるまで待つ */
	private InterruptionTimer timer = null;
	/**
	 * Each instance starts its own thread when constructed, and that thread ends after a single
	 * call to interruptionEnabled.
	 */
	private class InterruptionTimer implements Runnable {

		private Thread thread = null;
		private ProcessDrivenGraph3DWindow graph = null;

		public InterruptionTimer (ProcessDrivenGraph3DWindow graph) {
			this.graph = graph;
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}

		public void waitForInterruptible () {
			// The thread field is cleared once the buffered data is set, so a finished timer
			// returns here at once.
			Thread t = thread;
			if (t == null) return;
			try {
				t.join();
			} catch (InterruptedException ex) {};
		}

		public void run () {
			// An interrupt during the sleep only shortens the pause, so the loop keeps running
			// until the graph is interruptible.
			while (!graph.isInterruptible()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException exception) {};
			}
			graph.interruptionEnabled();
			thread = null;
			graph = null;
		}
	}
	
	/**
	 * Runs on the timer thread; because it is synchronized with scheduleInterruptionTimer, no
	 * second timer is created while this one applies data, and clearing timer lets the next
	 * schedule call start a fresh thread.
	 */
	private synchronized void interruptionEnabled () {
		if (dataBuffered) {

			setBufferedData();
			dataBuffered = false;
		}
		timer = null;
	}

	public synchronized void scheduleInterruptionTimer () {
		if (timer == null) timer = new InterruptionTimer(this);
	}

	public void waitForInterruptable () {

		// This reuses a pending timer or starts one; if the graph is already interruptible, the
		// new thread finishes after one check.
		scheduleInterruptionTimer();
		InterruptionTimer t = timer;
		if (t != null) t.waitForInterruptible();
		timer = null;
	}

	private void setBufferedData () {

		/* データセットと描画 */
		format_NOREPAINT();
		for (int i = 0; i < xDataBuffer.length ; i++) {

			addSystem(xDataBuffer[i], yDataBuffer[i], zDataBuffer[i]);

		}
		// waitInterruptable must stay false because this runs on the timer's own thread, and
		// waiting here would join that thread from itself and never return.
		fitRange(xDataBuffer, yDataBuffer, zDataBuffer, true, false);

		// 範囲の自動設定が無い場合は明示的に再描画する
		if (!isAutomaticSetRangeX() && !isAutomaticSetRangeY() && !isAutomaticSetRangeZ()) {
			repaintGraph();
		}
	}

	/* 自動で範囲設定 */
	public void fitRange (double xData[], double yData[] , double zData[], boolean resetRange, boolean waitInterruptable) {

	    // 割り込み可能な状態になるまで待つかどうかは引数で制御する（下でも）
		if (waitInterruptable) waitForInterruptable();

		/* Xをフィット */
		if (isAutomaticSetRangeX()) {
			// ranX[0] tracks the maximum and ranX[1] the minimum, passed to setXRange in that
			// order. With resetRange the seeds are the widest doubles, so for data {2, 5, -1} the
			// call is setXRange(5, -1); otherwise the seeds are the current bounds, so the range
			// can only grow. An empty array with resetRange passes the seeds through unchanged.
			double ranX[] = { 0.0, 0.0 };
			if (resetRange) {
				ranX[0] = -Double.MAX_VALUE;
				ranX[1] = Double.MAX_VALUE;
			} else {
				ranX[0] = getXMax();
				ranX[1] = getXMin();
			}

			for (int i = 0; i < xData.length; i++) {
				if (ranX[0] < xData[i]) ranX[0] = xData[i];
				if (xData[i] < ranX[1])	 ranX[1] = xData[i];
			}
    		setXRange(ranX[0], ranX[1]);
		}

		/* Y軸をフィット */
		if (isAutomaticSetRangeY()) {
			double ranY[] = { 0.0, 0.0 };
			if (resetRange) {
				ranY[0] = -Double.MAX_VALUE;
				ranY[1] = Double.MAX_VALUE;
			} else {
				ranY[0] = getYMax();
				ranY[1] = getYMin();
			}

			for (int i = 0; i < yData.length; i++) {
				if (ranY[0] < yData[i]) ranY[0] = yData[i];
				if (yData[i] < ranY[1])	 ranY[1] = yData[i];
			}
    		setYRange(ranY[0], ranY[1]);
		}

		/* Z軸をフィット */
		if (isAutomaticSetRangeZ()) {
			double ranZ[] = { 0.0, 0.0 };
			if (resetRange) {
				ranZ[0] = -Double.MAX_VALUE;
				ranZ[1] = Double.MAX_VALUE;
			} else {
				ranZ[0] = getZMax();
				ranZ[1] = getZMin();
			}

			for (int i = 0; i < zData.length; i++) {
				if (ranZ[0] < zData[i]) ranZ[0] = zData[i];
				if (zData[i] < ranZ[1])	 ranZ[1] = zData[i];
			}
			setZRange(ranZ[0], ranZ[1]);
		}
		// The second wait starts a timer again if needed, so data buffered during the fit is
		// applied before returning.
		if (waitInterruptable) waitForInterruptable();
	}

	/* 自動で範囲設定(データ次元＝２の場合) */
	public void fitRange (double xData[][], double yData[][] , double zData[][], boolean resetRange, boolean waitInterruptable) {
		if (waitInterruptable) waitForInterruptable();

		/* Xをフィット */
		if (isAutomaticSetRangeX()) {
			double ranX[] = { 0.0, 0.0 };
			if (resetRange) {
				ranX[0] = -Double.MAX_VALUE;
				ranX[1] = Double.MAX_VALUE;
			} else {
				ranX[0] = getXMax();
				ranX[1] = getXMin();
			}

			for (int i = 0; i < xData.length ; i++) {
				for (int j = 0; j < xData[i].length ; j++) {
					if (ranX[0] < xData[i][j]) ranX[0] = xData[i][j];
					if (xData[i][j] < ranX[1])	 ranX[1] = xData[i][j];
					// In the 2- and 3-level overloads the range is set after every element, so an
					// empty array leaves the axis untouched; the last call carries the overall max
					// and min.
					setXRange(ranX[0], ranX[1]);
				}
			}
		}

		/* Y軸をフィット */
		if (isAutomaticSetRangeY()) {
			double ranY[] = { 0.0, 0.0 };
			if (resetRange) {
				ranY[0] = -Double.MAX_VALUE;
				ranY[1] = Double.MAX_VALUE;
			} else {
				ranY[0] = getYMax();
				ranY[1] = getYMin();
			}

			for (int i = 0; i < yData.length ; i++) {
				for (int j = 0; j < yData[i].length ; j++) {
					if (ranY[0] < yData[i][j]) ranY[0] = yData[i][j];
					if (yData[i][j] < ranY[1])	 ranY[1] = yData[i][j];
					setYRange(ranY[0], ranY[1]);
				}
			}
		}

		/* Z軸をフィット */
		if (isAutomaticSetRangeZ()) {
			double ranZ[] = { 0.0, 0.0 };
			if (resetRange) {
				ranZ[0] = -Double.MAX_VALUE;
				ranZ[1] = Double.MAX_VALUE;
			} else {
				ranZ[0] = getZMax();
				ranZ[1] = getZMin();
			}

			for (int i = 0; i < zData.length ; i++) {
				for (int j = 0; j < zData[i].length ; j++) {
					if (ranZ[0] < zData[i][j]) ranZ[0] = zData[i][j];
					if (zData[i][j] < ranZ[1])	 ranZ[1] = zData[i][j];
					setZRange(ranZ[0], ranZ[1]);
				}
			}
		}
		if (waitInterruptable) waitForInterruptable();
	}

	/* 自動で範囲設定(データ次元＝３の場合) */
	public void fitRange (double xData[][][], double yData[][][] , double zData[][][], boolean resetRange, boolean waitInterruptable) {
		if (waitInterruptable) waitForInterruptable();

		/* Xをフィット */
		if (isAutomaticSetRangeX()) {
			double ranX[] = { 0.0, 0.0 };
			if (resetRange) {
				ranX[0] = -Double.MAX_VALUE;
				ranX[1] = Double.MAX_VALUE;
			} else {
				ranX[0] = getXMax();
				ranX[1] = getXMin();
			}

			for (int i = 0; i < xData.length ; i++) {
				for (int j = 0; j < xData[i].length ; j++) {
					for (int k = 0; k < xData[i][j].length ; k++) {
						if (ranX[0] < xData[i][j][k]) ranX[0] = xData[i][j][k];
						if (xData[i][j][k] < ranX[1])	 ranX[1] = xData[i][j][k];
						setXRange(ranX[0], ranX[1]);
					}
				}
			}
		}

		/* Y軸をフィット */
		if (isAutomaticSetRangeY()) {
			double ranY[] = { 0.0, 0.0 };
			if (resetRange) {
				ranY[0] = -Double.MAX_VALUE;
				ranY[1] = Double.MAX_VALUE;
			} else {
				ranY[0] = getYMax();
				ranY[1] = getYMin();
			}
			for (int i = 0; i < yData.length ; i++) {
				for (int j = 0; j < yData[i].length ; j++) {
					for (int k = 0; k < yData[i][j].length ; k++) {
						if (ranY[0] < yData[i][j][k]) ranY[0] = yData[i][j][k];
						if (yData[i][j][k] < ranY[1])	 ranY[1] = yData[i][j][k];
						setYRange(ranY[0], ranY[1]);
					}
				}
			}
		}

		/* Z軸をフィット */
		if (isAutomaticSetRangeZ()) {
			double ranZ[] = { 0.0, 0.0 };
			if (resetRange) {
				ranZ[0] = -Double.MAX_VALUE;
				ranZ[1] = Double.MAX_VALUE;
			} else {
				ranZ[0] = getZMax();
				ranZ[1] = getZMin();
			}
			for (int i = 0; i < zData.length ; i++) {
				for (int j = 0; j < zData[i].length ; j++) {
					for (int k = 0; k < zData[i][j].length ; k++) {
						if (ranZ[0] < zData[i][j][k]) ranZ[0] = zData[i][j][k];
						if (zData[i][j][k] < ranZ[1])	 ranZ[1] = zData[i][j][k];
						setZRange(ranZ[0], ranZ[1]);
					}
				}
			}
		}
		if (waitInterruptable) waitForInterruptable();
	}

	/**
	 * imageID selects the slot in graphicsDriver.image that this window mirrors; -1 or a false
	 * imageSync turns mirroring off.
	 */
	public int imageID = -1;
	public GraphicsProcessDriver graphicsDriver;
	public boolean imageSync = false;
	public int graphID = -1;

	public Image lastImage;

	public boolean disposable = true;

	public void setDisposable (boolean set) {
		disposable = set;
	}
	public boolean isDisposable () {
		return disposable;
	}
	/**
	 * Dropping the driver also stops mirroring, since imageRegenerated does nothing without one.
	 */
	public void disposeDriver () {
		graphicsDriver = null;
		lastImage = null;
	}

	// スタンドアロン用
	public static void main (String[] args) {

		// A lone argument naming a directory opens the window with no arguments instead of passing
		// the path to init.
		if (1 == args.length) {
			File file = new File(args[0]);
			if (file.isDirectory()) {
				new ProcessDrivenGraph3DWindow(new String[0], getInitialMode(), WindowConstants.EXIT_ON_CLOSE);
				return;
			}
		}
		new ProcessDrivenGraph3DWindow(args, getInitialMode(), WindowConstants.EXIT_ON_CLOSE);
	}

	public ProcessDrivenGraph3DWindow (String args[], int initialMode, int closeOp) {
		super();
		setBounds(0, 0, 770, 620);
		setVisible(true);
		// AccessControlException is a subclass of SecurityException, so it must be caught first;
		// other security failures are ignored and the window stays shown.
		try {
			setDefaultCloseOperation(closeOp);
			init(args, initialMode);
		} catch (AccessControlException ex) {
			error(1, "");
		} catch (SecurityException ex) {}
	}

	public ProcessDrivenGraph3DWindow () {
		super();
		init(new String[] {}, getInitialMode());
		setBounds(0, 0, 770, 620);
		setVisible(true);
		try {
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		} catch (AccessControlException ex) {}
	}

	public ProcessDrivenGraph3DWindow (String args[]) {
		super();

		init(args, getInitialMode());
		try {
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		} catch (AccessControlException ex) {}
	}

	public ProcessDrivenGraph3DWindow (String exp) {
		super();
		init(new String[] { exp }, getInitialMode());
		try {
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		} catch (AccessControlException ex) {}
	}

	// データを取得して描画
	public ProcessDrivenGraph3DWindow (String exp, String png) {
		super();
		// The graph is built from the expression alone and decoded and repainted before start; the
		// window is neither sized nor shown here.
		init();
		decode(exp);
		repaintGraph();
		start();
		try {
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		} catch (AccessControlException ex) {}
	}

	@Override
	public void imageRegenerated () {
		// The slot is updated only while it still holds the image this window last wrote; if it
		// was emptied or replaced, mirroring stops and the driver is dropped until these fields
		// are set again.
		if (imageSync && 0 <= imageID) {
			if (graphicsDriver != null) {
				if (graphicsDriver.image[imageID] == null) {
					imageSync = false;
					imageID = -1;
					graphicsDriver = null;
				} else {
					if (graphicsDriver.image[imageID] != lastImage) {
						imageSync = false;
						imageID = -1;
						graphicsDriver = null;
					} else {
						graphicsDriver.image[imageID] = getImage();
						lastImage = getImage();
					}
				}
			}
		}
	};

	static int RSEED = 421253507;

	/**
	 * Computes a fixed int from local constants and RSEED with truncating int arithmetic;
	 * isInitialMode repeats the same steps, so the two agree only while RSEED is unchanged.
	 */
	private static int getInitialMode () {
		int dummy = 873291707, mod = 76387;
		int x = (dummy - 144543873), y = ((x / mod) + 83894);
		y = y * 763 / 83 * 61 + 148724717;
		int y1 = y + RSEED - 144543873;
		y1 = (y1 / mod) + 83894;
		y1 = y1 * 763 / 83 * 61 + 148724717;
		return y1;
	}

	private static boolean isInitialMode (int mode) {
		int dummy = 873291707, mod = 76387;
		int x = (dummy - 144543873), y = ((x / mod) + 83894);
		y = y * 763 / 83 * 61 + 148724717;
		int y1 = y + RSEED - 144543873;
		y1 = (y1 / mod) + 83894;
		y1 = y1 * 763 / 83 * 61 + 148724717;

		if (mode == y1) return true;
		else return false;
	}

	protected void error (int errorNumber, String fileName) {
		// Only code 3 prints a missing-file report naming fileName; other codes return without
		// output.
		if (errorNumber == 3) {
				System.out.println("-----------------------------------------");
				System.out.println("BELDAVO-GRAPH 3D：　エラー003（ファイルの不在）");
				System.out.println("エラー詳細： " + "ファイルの読み込みエラーです。指定されたファイルは、現在作業中のディレクトリ（フォルダ）内に存在しません。");
				System.out.println("問題のファイル： " + fileName);
				System.out.println("");
				th = null;
		}
	}

}
