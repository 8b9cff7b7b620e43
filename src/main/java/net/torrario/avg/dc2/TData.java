/*
 * Shared constants: 7 image layers, a call stack of depth 8, three message speeds and three
 * download states.
 */
package net.torrario.avg.dc2;

public class TData {
	public static final int ImageLayerCount = 7;
	public static final int CallStackSize = 8;
	public static final int MesSpeedSlow = 0;
	public static final int MesSpeedNormal = 1;
	public static final int MesSpeedFast = 2;
	public static final int DownloadedFilesNone = 0;
	public static final int DownloadedFilesTryal = 1;
	public static final int DownloadedFilesComplete = 2;
}
