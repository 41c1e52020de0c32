/*
 * Plain mutable holder that the caller fills in to describe one DocFly upload; every field is
 * public and set directly, and nothing here validates the values.
 */
package it.aruba.adt.docfly.upload;

import it.aruba.adt.ADTDocument;

public class ADTDocFlyUploadParameters
{
    public String webServiceUrl = null;
    public String archive;
    public String username;
    public String password;
    public String destination;
    public String documentClassName;
    public String fileName;
    public String ipdvData;
    public ADTDocument document;
    public String documentIdentifier;
}
