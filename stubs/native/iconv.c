/* Stand-in for libiconv, the native library that ZBar's Android build loads beside libzbarjni.
 * The ZBar replacement (stubs/java/net/sourceforge/zbar) is pure Java and converts nothing through
 * it: this only lets CaptureActivityPortrait's System.loadLibrary("iconv") succeed. */
int iconv_stand_in_loaded(void) { return 1; }
