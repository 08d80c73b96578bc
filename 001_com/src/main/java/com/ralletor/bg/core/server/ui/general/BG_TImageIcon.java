package com.ralletor.bg.core.server.ui.general;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An icon of the client's images, found by name as images/<name>.png (or .gif) on the class
 * path. An image that is not there gives an empty icon, of no size.
 */
public class BG_TImageIcon extends ImageIcon
	{
	private boolean iFound;
	public BG_TImageIcon(String aName)
		{
		URL url=BG_TImageIcon.class.getClassLoader().getResource("images/"+aName+".png");
		if(url==null)
			url=BG_TImageIcon.class.getClassLoader().getResource("images/"+aName+".gif");
		if(url!=null)
			{
			setImage(new ImageIcon(url).getImage());
			iFound=true;
			}
		setDescription(aName);
		}
	public static ImageIcon LoadImageFor(String aName)
		{
		return new BG_TImageIcon(aName);
		}
	public int getIconWidth()
		{
		return iFound ? super.getIconWidth() : 0;
		}
	public int getIconHeight()
		{
		return iFound ? super.getIconHeight() : 0;
		}
	}
