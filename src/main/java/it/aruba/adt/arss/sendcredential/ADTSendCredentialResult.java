/*
 * Outcome of a credential-sending operation: the common success and error fields plus the channel
 * that was used.
 */
package it.aruba.adt.arss.sendcredential;

import it.aruba.adt.common.ADTOperationResult;

public class ADTSendCredentialResult extends ADTOperationResult {

    public ADTSendCredentialParameters.CredentialType credentialType;

}
