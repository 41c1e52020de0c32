/*
 * Parameters for a credential-sending request: the shared service settings plus the delivery
 * channel, which defaults to the constant whose value is 0.
 */
package it.aruba.adt.arss.sendcredential;

import it.aruba.adt.arss.ADTARSSServiceParameters;

public class ADTSendCredentialParameters extends ADTARSSServiceParameters {

    public enum CredentialType {
        ArubaCall(0),
        SMS(1);

        private int value;

        private CredentialType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 and 1 back to their constants; any other integer returns null rather than
         * throwing, so callers must check the result before using it.
         */
        public static CredentialType findByIntValue(int value) {
            return value == 0 ? ArubaCall :
                value == 1 ? SMS :
                null;
        }
    }

    public CredentialType credentialType = CredentialType.ArubaCall;

}
