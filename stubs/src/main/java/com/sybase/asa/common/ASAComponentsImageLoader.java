/*
 * Stand-in for the maker's com.sybase.asa.common.ASAComponentsImageLoader, which cannot be had:
 * own code written from its callers in this project. Its images are blank placeholders made in
 * code, as ImageLoader's are; getImageIcon is ImageLoader's.
 */
package com.sybase.asa.common;

import java.awt.Image;

import com.sybase.util.ImageLoader;

/** Images by id and size code. */
public class ASAComponentsImageLoader extends ImageLoader {
	public static Image getImage(Class<?> anchor, String id, int sizeCode) {
		return getImageIcon(anchor, id, sizeCode).getImage();
	}
}
