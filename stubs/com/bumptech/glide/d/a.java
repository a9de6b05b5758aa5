// Stands in for Glide's GlideModule interface under its shrunk name d.a.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Shrunk GlideModule: applies options to the builder.
 */
public interface a {
	void a(GlideBuilder builder);
}
