/*
 * Holds a copy's barcode and call number; no accessors.
 */
package com.selledor.utils;

public class HoldingBean {
    private String bookrecno;//条码号
   //索书号
   private String callno;
}
