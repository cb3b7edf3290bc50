// Stand-in for Glide's GlideBuilder: holds the decode format a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    /** Decode format. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
