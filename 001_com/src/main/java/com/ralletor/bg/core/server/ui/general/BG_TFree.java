package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;

/**
 * Frees a component that is done with: every freeable component in it is freed, and the
 * containers let go of their children.
 */
public class BG_TFree
	{
	public static void BGFree(Component aComponent)
		{
		if(aComponent instanceof Container)
			{
			for(Component child:((Container)aComponent).getComponents())
				BGFree(child);
			((Container)aComponent).removeAll();
			}
		if(aComponent instanceof BG_IFreeable)
			((BG_IFreeable)aComponent).BGFree();
		}
	}
