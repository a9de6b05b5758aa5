package com.VallaNia.suratalkhafiterlengkap;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    /**
     * PREFER is only a preference, so some images may still decode in another format.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
