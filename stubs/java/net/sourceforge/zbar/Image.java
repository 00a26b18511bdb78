// Replacement for ZBar's Java API (net.sourceforge.zbar.Image): a frame in "Y800" (8-bit luminance)
// or "RGB4" (4 bytes a pixel, red, green and blue first, as Bitmap.copyPixelsToBuffer writes them).
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** Only "Y800" is made: from "RGB4" each pixel's luminance, from "Y800" the image itself. */
    public Image convert(String format) {
        if (!"Y800".equals(format)) {
            throw new UnsupportedOperationException("cannot convert to " + format);
        }
        if ("Y800".equals(this.format)) {
            return this;
        }
        byte[] luminance = new byte[width * height];
        for (int i = 0; i < luminance.length; i++) {
            int r = data[4 * i] & 0xff, g = data[4 * i + 1] & 0xff, b = data[4 * i + 2] & 0xff;
            luminance[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        Image converted = new Image(width, height, format);
        converted.setData(luminance);
        return converted;
    }
}
