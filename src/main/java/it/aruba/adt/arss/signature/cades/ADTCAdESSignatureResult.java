/*
 * Overall CAdES signing outcome plus a list with one entry per document; each entry has its own
 * success and error fields, the input document and the output path.
 */
package it.aruba.adt.arss.signature.cades;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.common.ADTOperationResult;

import java.util.ArrayList;

public class ADTCAdESSignatureResult  extends ADTOperationResult {

    public ArrayList<DocumentResult> documents;

    public static class DocumentResult extends ADTOperationResult {
        public ADTDocument document;
        public String outputFilePath;
    }  /* class DocumentResult */

}
