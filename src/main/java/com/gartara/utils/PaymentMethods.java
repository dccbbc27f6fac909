/*
 * Maps three fixed payment-method ids to their Portuguese labels. An id that matches none gives an
 * empty string, and a null id throws.
 */
package com.gartara.utils;

public class PaymentMethods {

    public static String cashCode = "gEoLHFnrMH";
    public static String debitCode = "o8xXu5ofIj";
    public static String creditCode = "tBAtGIJKPR";

    public static String getPaymentMethodLabel(String paymentMethodId) {

         if (paymentMethodId.equals(cashCode))
            return "Dinheiro";
        else if (paymentMethodId.equals(debitCode))
            return "Cartão de Débito";
        else if (paymentMethodId.equals(creditCode))
            return "Cartão de Crédito";

        return "";

    }


}
