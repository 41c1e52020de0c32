/*
 * CAdES signing options: the signature mode (Plain by default), an output directory, whether the
 * inputs are included in the outputs (true by default), and the id to target when counter-signing.
 */
package it.aruba.adt.arss.signature.cades;

import it.aruba.adt.arss.signature.ADTRemoteSignatureParameters;

public class ADTCAdESSignatureParameters extends ADTRemoteSignatureParameters {

    public enum SignatureType {

        Plain(0),
        Parallel(1),
        CounterSignature(2);

        /**
         * Each constant stores a fixed integer returned by getValue, from 0 for Plain to 2 for
         * CounterSignature.
         */
        SignatureType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private int value;

    };

    public SignatureType signatureType = SignatureType.Plain;

    public String destinationDirectory;
    public boolean includeOriginalDocumentsInOutputs = true;

    public String counterSignatureId;

}
