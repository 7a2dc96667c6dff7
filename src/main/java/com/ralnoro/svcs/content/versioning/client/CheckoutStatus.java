/*
 * A mutable bean that VersionDAO.getCheckoutStatus returns to report whether an object is checked
 * out and, if so, by whom and since when.
 */
package com.ralnoro.svcs.content.versioning.client;

import java.util.Date;

/**
 * Whether a versioned object is checked out, and by whom and when.
 */
public class CheckoutStatus {
    /**
     * checkedOut starts false and the other two fields stay null until set, so a fresh instance
     * reads as not checked out.
     */
    private boolean checkedOut;
    private String checkedOutBy;
    private Date checkedOutDate;

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public void setCheckedOut(boolean checkedOut) {
        this.checkedOut = checkedOut;
    }

    public String getCheckedOutBy() {
        return checkedOutBy;
    }

    public void setCheckedOutBy(String checkedOutBy) {
        this.checkedOutBy = checkedOutBy;
    }

    public Date getCheckedOutDate() {
        return checkedOutDate;
    }

    public void setCheckedOutDate(Date checkedOutDate) {
        this.checkedOutDate = checkedOutDate;
    }
}
