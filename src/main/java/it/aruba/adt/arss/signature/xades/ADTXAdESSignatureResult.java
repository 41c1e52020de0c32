/*
 * Overall XAdES signing outcome plus a list with one entry per document; each entry has its own
 * success and error fields, the document and the output path.
 */
package it.aruba.adt.arss.signature.xades;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.common.ADTOperationResult;

import java.util.ArrayList;

public class ADTXAdESSignatureResult extends ADTOperationResult {

    public ArrayList<DocumentResult> documents;

    public static class DocumentResult extends ADTOperationResult {
        public ADTDocument document;
        public String outputFilePath;
    }  /* class DocumentResult */

}
