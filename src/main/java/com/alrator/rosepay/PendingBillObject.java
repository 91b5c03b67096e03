/*
 * Plain holder for one pending bill's reference, merchant name, amount, currency and sent date,
 * all kept as strings; PendingBills builds one per newly saved bill reference.
 */
package com.alrator.rosepay;

public class PendingBillObject
{
    public String billReference;
    public String merchantName;
    public String amount;
    public String currency;
    public String sentOn;

    public PendingBillObject( String billReference, String merchantName, String amount, String currency, String sentOn )
    {
        this.billReference = billReference;
        this.merchantName = merchantName;
        this.amount = amount;
        this.currency = currency;
        this.sentOn = sentOn;
    }
}
