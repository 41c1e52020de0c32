/*
 * Base result for the operation outcomes: a success flag that defaults to false, and error text,
 * code and type that start as empty strings.
 */
package it.aruba.adt.common;

public class ADTOperationResult {

    public ADTOperationResult() {

    }

    public boolean succeeded;
    public String error = "";
    public String errorCode = "";
    public String errorType = "";

}
