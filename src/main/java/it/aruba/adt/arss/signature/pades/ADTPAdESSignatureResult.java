/*
 * PAdES signing outcome with one entry per document; each entry has its own success and error
 * fields, the document, the output path and the signature location.
 */
package it.aruba.adt.arss.signature.pades;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.common.ADTOperationResult;

import java.util.ArrayList;

public class ADTPAdESSignatureResult extends ADTOperationResult {

    public ArrayList<DocumentResult> documents;

    public static class DocumentResult extends ADTOperationResult {
        public ADTDocument document;
        public ADTSignatureLocation location;
        public String outputFilePath;
    }

}
