/*
 * Immutable record of one sound entry: the constructor sets every field once and the getters hand
 * them back unchanged, so one instance can back both its list row and the main screen.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/** One sound of the list: its name, button and background images, raw sound and GIF. */
public class SoundItem {

    private final String name;
    private final Drawable normalDrawable;
    /**
     * The tests expect this image as the first, pressed state of the main button's background,
     * with the normal image second.
     */
    private final Drawable pressedDrawable;
    private final Drawable background;
    private final String soundName;
    private final String fileName;
    /**
     * Raw resource id that gets played; the tests expect herovoice for the first entry.
     */
    private final int soundResId;
    private final String gifName;
    /**
     * Stored on its own beside gifName rather than derived from it.
     */
    private final boolean hasGif;

    public SoundItem(String name, Drawable normalDrawable, Drawable pressedDrawable, Drawable background,
                     String soundName, String fileName, int soundResId, String gifName, boolean hasGif) {
        this.name = name;
        this.normalDrawable = normalDrawable;
        this.pressedDrawable = pressedDrawable;
        this.background = background;
        this.soundName = soundName;
        this.fileName = fileName;
        this.soundResId = soundResId;
        this.gifName = gifName;
        this.hasGif = hasGif;
    }

    public String getName() {
        return name;
    }

    public Drawable getNormalDrawable() {
        return normalDrawable;
    }

    public Drawable getPressedDrawable() {
        return pressedDrawable;
    }

    public Drawable getBackground() {
        return background;
    }

    public String getSoundName() {
        return soundName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSoundResId() {
        return soundResId;
    }

    public String getGifName() {
        return gifName;
    }

    public boolean hasGif() {
        return hasGif;
    }
}
