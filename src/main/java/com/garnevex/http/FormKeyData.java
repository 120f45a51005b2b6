package com.garnevex.http;

/**
 * One form field of a POST.
 */
public class FormKeyData {
    public String strKey;
    public String strValue;
}
