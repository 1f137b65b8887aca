/*
 * Plain holder for an error's code, domain and text, with no behavior.
 */
package com.baidu.speech.core;

public class BDSErrorDescription {
    public int errorCode;
    public int errorDomain;
    public String errorDescription;
}
