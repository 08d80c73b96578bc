package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

/**
 * A BorderLayout whose container does not grow beyond its preferred width (aPackWidth) or
 * height (aPackHeight) when the layout around it (such as a BoxLayout) offers more room.
 */
public class BG_TPackedBorderLayout extends BorderLayout
	{
	private boolean iPackWidth;
	private boolean iPackHeight;
	public BG_TPackedBorderLayout(boolean aPackWidth,boolean aPackHeight)
		{
		iPackWidth=aPackWidth;
		iPackHeight=aPackHeight;
		}
	public Dimension maximumLayoutSize(Container aTarget)
		{
		Dimension max=super.maximumLayoutSize(aTarget);
		Dimension pref=preferredLayoutSize(aTarget);
		return new Dimension(iPackWidth ? pref.width : max.width,iPackHeight ? pref.height : max.height);
		}
	}
