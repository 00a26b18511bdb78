// Replacement for ZBar's Java API (net.sourceforge.zbar.ImageScanner): hands the decoding of a
// "Y800" frame to zxing core. Only QR codes are read, once enabled.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {
    private boolean qrEnabled;
    private List<Symbol> results = new ArrayList<Symbol>();

    public void setConfig(int symbology, int config, int value) {
        // Settings for any symbology other than QRCODE are ignored, including symbology 0, which
        // ZBar applies to every symbology.
        if (symbology == Symbol.QRCODE && config == Config.ENABLE) {
            qrEnabled = value != 0;
        }
    }

    /** Returns how many codes the frame holds; getResults() then lists them. */
    public int scanImage(Image image) {
        results = new ArrayList<Symbol>();
        if (qrEnabled && "Y800".equals(image.format)) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    0, 0, image.width, image.height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                String text;
                try {
                    text = new QRCodeReader().decode(bitmap).getText();
                } catch (ReaderException e) {
                    // zxing's finder misplaces a few perfectly sharp codes that ZBar reads; such a
                    // frame is read again as a code filling the frame
                    text = new QRCodeReader().decode(bitmap,
                            Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
                }
                results.add(new Symbol(Symbol.QRCODE, text));
            } catch (ReaderException e) {
                // no code in this frame
            }
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
