// Replacement for ZBar's Java API (net.sourceforge.zbar; native, served by no registry): the
// scanner settings that CaptureActivityPortrait makes.
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
