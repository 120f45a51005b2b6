/*
 * One-method callback that hands an integer status to its implementer.
 */
package com.garnevex.xxwulian.ui.dlg;

public interface ICapturePic
{
	public void OnCapturePic(int nStatus);
}
