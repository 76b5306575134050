// Stand-in for com.felipecsl:gifimageview, which no registry here serves: a small GIF view that
// decodes the bytes with the platform's own decoder and animates them.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GifImageView extends ImageView {

    private byte[] bytes;
    // Whether the animation is running; kept also where the decoder gives a still image.
    public boolean animating;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the GIF; null bytes, or bytes that do not decode, leave the view empty. */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        Drawable drawable = null;

        if (bytes != null) {
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            } catch (IOException e) {
                Log.w("GifImageView", "GIF not decoded", e);
            }
        }

        setImageDrawable(drawable);
    }

    public void startAnimation() {
        animating = true;

        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    public void stopAnimation() {
        animating = false;

        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    /** Decoding the bytes anew brings the animation back to its first frame. */
    public void resetAnimation() {
        setBytes(bytes);
    }
}
