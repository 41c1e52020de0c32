/*
 * A checked exception that adds no state of its own; it only passes an optional message and cause
 * on to Exception.
 */
package com.lorbetra.esignapp.entity;

public class CustomException extends Exception {
    public CustomException(){

    }
    public CustomException(String msg){
        super(msg);
    }
    public CustomException(Throwable tw){
        super(tw);
    }
    public CustomException(String msg,Throwable tw){
        super(msg,tw);
    }
}
