/*
 * Inputs for a document status check: the service URL, the credentials and the document to look
 * up.
 */
package it.aruba.adt.docfly.check;

import it.aruba.adt.ADTDocument;

public class ADTDocFlyCheckParameters {

    public String webServiceUrl = null;
    public String username;
    public String password;
    public ADTDocument document;

}
