package it.aruba.adt.verification.timestamp.data;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.common.ADTOperationResult;
import it.aruba.adt.verification.response.ADTVOLTimestampDataVerificationResponse;

public class ADTTimestampDataVerificationResult extends ADTOperationResult {

    public ADTTimestampDataVerificationResult() {

    }

    public ADTDocument document;
    public ADTVOLTimestampDataVerificationResponse response;

}
