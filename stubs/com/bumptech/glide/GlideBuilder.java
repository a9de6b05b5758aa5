// Stands in for Glide's GlideBuilder; holds only the decode format that GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Options Glide is built with.
 */
public class GlideBuilder {
	public DecodeFormat decodeFormat;
}
