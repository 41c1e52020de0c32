/*
 * PAdES signing options: the page index and rectangle for the signature, an optional image or text
 * appearance, descriptive metadata, an alternative output directory and the signing mode.
 */
package it.aruba.adt.arss.signature.pades;

import android.graphics.Bitmap;

import it.aruba.adt.arss.signature.ADTRemoteSignatureParameters;
import it.aruba.adt.arss.signature.ADTSignatureInfo;

public class ADTPAdESSignatureParameters extends ADTRemoteSignatureParameters {

    public enum SignatureType {

        Plain(0),
        Parallel(1);

        SignatureType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private int value;

    };

    /**
     * These position fields use the same names as the accessors of a signature location. They are
     * not initialised here, so each starts at zero.
     */
    public int pageIndex;
    public double left;
    public double bottom;
    public double width;
    public double height;

    public Bitmap appearanceImage = null;
    public String appearanceText = null;

    public ADTSignatureInfo signatureInfo = null;

    public String alternateDestinationDirectory = null;

    public SignatureType signatureType = SignatureType.Plain;

}
