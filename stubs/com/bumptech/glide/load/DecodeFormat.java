// Stands in for Glide's DecodeFormat.
package com.bumptech.glide.load;

/**
 * Bitmap format Glide prefers when decoding.
 */
public enum DecodeFormat {
	PREFER_ARGB_8888, PREFER_RGB_565
}
