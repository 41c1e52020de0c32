/*
 * Outcome of a DocFly upload, adding the resulting document to the common operation result.
 */
package it.aruba.adt.docfly.upload;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.common.ADTOperationResult;

public class ADTDocFlyUploadResult extends ADTOperationResult
{
    public ADTDocument document;
}
