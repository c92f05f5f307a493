/*
 * Plain bean with six private fields, each set on its own with no validation or conversion, so
 * amounts and dates keep whatever text they were given.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one loan application, a row of the server's loanList. Every field is a
 * string and reads null until set; loanId has a setter and no getter.
 */
public class LoanDTO {

    /**
     * Write-only: setLoanId stores it, but this class never reads it back.
     */
    private String loanId;
    private String loanDecline;
    private String loanMoney;
    private String loanTime;
    /**
     * The rate is kept as text, so any arithmetic on it needs parsing by the caller.
     */
    private String loanRate;
    private String loanState;

    public void setLoanId(String loanId) {
        this.loanId=loanId;
    }

    public String getLoanDecline() {
        return loanDecline;
    }

    public void setLoanDecline(String loanDecline) {
        this.loanDecline=loanDecline;
    }

    public String getLoanMoney() {
        return loanMoney;
    }

    public void setLoanMoney(String loanMoney) {
        this.loanMoney=loanMoney;
    }

    public String getLoanTime() {
        return loanTime;
    }

    public void setLoanTime(String loanTime) {
        this.loanTime=loanTime;
    }

    public String getLoanRate() {
        return loanRate;
    }

    public void setLoanRate(String loanRate) {
        this.loanRate=loanRate;
    }

    public String getLoanState() {
        return loanState;
    }

    public void setLoanState(String loanState) {
        this.loanState=loanState;
    }
}
