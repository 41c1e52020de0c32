/*
 * XAdES signing options: an optional alternative output directory and the signing mode, which is
 * Plain by default.
 */
package it.aruba.adt.arss.signature.xades;

import it.aruba.adt.arss.signature.ADTRemoteSignatureParameters;

public class ADTXAdESSignatureParameters extends ADTRemoteSignatureParameters {

    public enum SignatureType {

        Plain(0),
        Parallel(1);

        /**
         * getValue returns 0 for Plain and 1 for Parallel.
         */
        SignatureType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private int value;

    };

    public String alternateDestinationDirectory = null;

    public SignatureType signatureType = SignatureType.Plain;

}
