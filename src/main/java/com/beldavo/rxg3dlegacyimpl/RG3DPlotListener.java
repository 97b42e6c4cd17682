/*
 * Callbacks fired when plotting is requested, cancelled or finished.
 */
package com.beldavo.rxg3dlegacyimpl;

public interface RG3DPlotListener {

	// 描画実行の依頼が発生時
	public void plottingRequested();

	// 描画を途中で破棄（しようとした）場合
	public void plottingCanceled();

	// 描画を完了した場合
	public void plottingFinished();


}
