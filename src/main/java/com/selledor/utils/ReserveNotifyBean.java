/*
 * Holds one reservation-notice record as plain mutable fields with no validation.
 * getReserveNotifyRdidBeans fills only the reader fields (rdid, rdname, rdlib, rdemail,
 * rdlibName). getReaderReserveNotifyBookBeans fills only the reservation fields. In any one
 * instance the other half therefore stays null, and bookRecno stays 0.
 */
package com.selledor.utils;

public class ReserveNotifyBean
{
    private String rdid;
    private String rdname;
    private String rdlib;
    /**
     * The library's name, taken from p_libcode.name by matching the reader's rdlib.
     */
    private String rdlibName;
    private String rdemail;
    /**
     * A primitive, so it reads 0 both when never set and when the column was SQL NULL.
     */
    private int bookRecno;
    /**
     * resDate, cancelDate and dueTime hold YYYY-MM-DD text formatted by the query, or null when
     * the column was null; nothing here parses them.
     */
    private String resDate;
    private String cancelDate;
    private String dueTime;
    private String barcode;
    /**
     * returnlocal and pickuplocal are copied unchanged from the reservation columns of the same
     * names.
     */
    private String returnlocal;
    private String pickuplocal;

    /**
     * Getter
     */
    public String getBarcode() {
        return barcode;
    }

    /**
     * Getter
     */
    public String getReturnlocal() {
        return returnlocal;
    }

    /**
     * Getter
     */
    public String getPickuplocal() {
        return pickuplocal;
    }

    /**
     * Setter
     */
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Setter
     */
    public void setReturnlocal(String returnlocal) {
        this.returnlocal = returnlocal;
    }

    /**
     * Setter
     */
    public void setPickuplocal(String pickuplocal) {
        this.pickuplocal = pickuplocal;
    }

    /**
     * Getter
     */
    public String getResDate() {
        return resDate;
    }

    /**
     * Setter
     */
    public void setResDate(String resDate) {
        this.resDate = resDate;
    }

    /**
     * Getter
     */
    public int getBookRecno() {
        // Returns 0 on beans built by getReserveNotifyRdidBeans, which never set this field.
        return bookRecno;
    }

    /**
     * Setter
     */
    public void setBookRecno(int bookRecno) {
        this.bookRecno = bookRecno;
    }

    /**
     * Getter
     */
    public String getCancelDate() {
        return cancelDate;
    }

    /**
     * Setter
     */
    public void setCancelDate(String cancelDate) {
        this.cancelDate = cancelDate;
    }

    /**
     * Getter
     */
    public String getDueTime() {
        return dueTime;
    }

    /**
     * Setter
     */
    public void setDueTime(String dueTime) {
        this.dueTime = dueTime;
    }

    /**
     * Getter
     */
    public String getRdid() {
        return rdid;
    }

    /**
     * Setter
     */
    public void setRdid(String rdid) {
        this.rdid = rdid;
    }

    /**
     * Getter
     */
    public String getRdname() {
        return rdname;
    }

    /**
     * Setter
     */
    public void setRdname(String rdname) {
        this.rdname = rdname;
    }

    /**
     * Getter
     */
    public String getRdlib() {
        return rdlib;
    }

    /**
     * Setter
     */
    public void setRdlib(String rdlib) {
        this.rdlib = rdlib;
    }

    /**
     * Getter
     */
    public String getRdlibName() {
        return rdlibName;
    }

    /**
     * Setter
     */
    public void setRdlibName(String rdlibName) {
        this.rdlibName = rdlibName;
    }

    /**
     * Getter
     */
    public String getRdemail() {
        return rdemail;
    }

    /**
     * Setter
     */
    public void setRdemail(String rdemail) {
        this.rdemail = rdemail;
    }
}
