/*
 * Central table of the server endpoint addresses that requests are built from, spread over three
 * hosts. The fields are public, static and not final, so any code can reassign them at runtime.
 * ServerRequest also swaps their scheme and host when the rosepay.server system property is set.
 */
package com.alrator.rosepay.backend;

/**
 * Contains all the endpoints used by the application.
 */

public class ServerApis {
    public static String registerAccount = "https://api.vendor.example/registers/users";
    public static String userLogin = "https://api.vendor.example/verify/user";
    public static String transactionPrepare = "https://api.vendor.example/transactions/prepare";
    public static String linkMobileMoney = "https://api.vendor.example/mobilemoney/user";
    public static String makeDirectTransaction = "https://api.vendor.example/transactions/direct";
    public static String newCard = "https://api.vendor.example/cards/user/new";
    public static String payBill = "https://api.vendor.example/transactions/bill";
    public static String getBillFromLink = "https://app.vendor.example/Pay";
    public static String payMobileRecharge = "https://api.vendor.example/transactions/mobilerecharge";
    /**
     * Polled by BackgroundService on each start; the reply must hold a bills_to_pay array.
     */
    public static String checkBillsToPay = "https://api.vendor.example/bills/pending";
    public static String checkKonnectModem = "https://partner.vendor.example/abonne/verificationrouteur";
    public static String konnectSavePayment = "https://partner.vendor.example/abonne/savepayment";
    public static String confirmMobileMoneyTransaction = "https://api.vendor.example/transactions/confirmation";
    public static String logAppVersion = "https://api.vendor.example/users/logappversion";
    public static String updatePaymentFromLink = "https://app.vendor.example/payment/update";
    public static String appPaycreatePayment = "https://app.vendor.example/payment/create";
    public static String useCoupon = "https://api.vendor.example/bills/usecoupon";
}
