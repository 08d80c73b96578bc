package com.ralletor.bg.core.server.ui.general;

import javax.swing.ImageIcon;

/**
 * Gives the image a value is shown with.
 */
public interface BG_IImager
	{
	/** The image of aValue, null for none. */
	ImageIcon getImage(Object aValue);
	/** An image of the size all images of this imager have. */
	ImageIcon getPrototypeImage();
	}
