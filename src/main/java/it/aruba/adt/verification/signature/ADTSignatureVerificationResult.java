package it.aruba.adt.verification.signature;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.common.ADTOperationResult;
import it.aruba.adt.verification.response.ADTVOLSignatureVerificationResponse;

public class ADTSignatureVerificationResult extends ADTOperationResult {

    public ADTSignatureVerificationResult() {

    }

    public ADTDocument document;
    public ADTVOLSignatureVerificationResponse response;

}
