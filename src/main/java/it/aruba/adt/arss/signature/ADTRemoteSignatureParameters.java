/*
 * Signing parameters that add an optional timestamp-authority URL and credentials, all null by
 * default, to the base service settings.
 */
package it.aruba.adt.arss.signature;

import it.aruba.adt.arss.ADTARSSServiceParameters;

public class ADTRemoteSignatureParameters extends ADTARSSServiceParameters {

    public String tsaUrl = null;
    public String tsaUsername = null;
    public String tsaPassword = null;

}
