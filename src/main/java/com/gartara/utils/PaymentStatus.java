/*
 * Maps two known credit-status object ids both to unfetched Parse pointers in the
 * AppConstants.classCreditStatus class and to display labels.
 */
package com.gartara.utils;

import com.parse.ParseObject;

public class PaymentStatus {
    public static String debitedId = "3bY7UgruZr";
    public static String refundedId = "MIuODqt6CV";
    
    public static ParseObject getDebitedPayment() { return ParseObject.createWithoutData(AppConstants.classCreditStatus, debitedId); }
    public static ParseObject getRefundedPayment() { return ParseObject.createWithoutData(AppConstants.classCreditStatus, refundedId); }
    
    /**
     * Returns "Debitado" or "Estornado" for a matching id and "Nenhum" for any other id. A null id
     * throws NullPointerException.
     */
    public static String describePaymentStatus(String paymentStatusId) {
        String resultDescription = "Nenhum";
                
        if (paymentStatusId.equals(debitedId))
            resultDescription = "Debitado";
        else if (paymentStatusId.equals(refundedId))
            resultDescription = "Estornado";
        
        return resultDescription;
    }
}
