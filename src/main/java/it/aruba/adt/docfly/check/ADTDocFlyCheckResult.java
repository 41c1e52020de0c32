/*
 * Outcome of a document status check: the common fields, the processing stage reached, from a
 * failed check through to archived, and the document that was checked.
 */
package it.aruba.adt.docfly.check;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.common.ADTOperationResult;

public class ADTDocFlyCheckResult  extends ADTOperationResult {

    public enum Status {
        CheckFailed,
        FileNotProcessedYet,
        FileProcessingErrorOccurred,
        FileProcessedButNotArchivedYet,
        FileArchived,
    }

    public Status status;
    public ADTDocument document;

}
