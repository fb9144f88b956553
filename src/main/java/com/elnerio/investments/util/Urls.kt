/*
 * Builds every lending API address once, when the companion object initializes, by appending an
 * endpoint name to a base address taken from the lending.base.url system property, or from the
 * built-in default when that property is unset.
 */
package com.elnerio.investments.util

class Urls {
    companion object {
        /**
         * The base ends with a slash so each appended name becomes its own path segment, and it
         * must stay declared first because the initializers below run in order.
         */
        var BASE_URL = System.getProperty("lending.base.url", "https://portal.example/lending/api-lending/index.php/api/Lending/")
            private set

        var LOGIN = BASE_URL + "login"
            private set
        var FORGOT_PASSWORD = BASE_URL + "forgotPassword"
            private set

        /**
         * The company and individual sign-up addresses are identical, as are both profile-update
         * addresses.
         */
        var COMPANY_REG = BASE_URL + "signUp"
            private set
        var EDIT_COMPANY_PROFILE = BASE_URL + "updateProfile"
            private set

        var INDIVIDUAL_REG = BASE_URL + "signUp"
            private set
        var EDIT_INDIVIDUAL_PROFILE = BASE_URL + "updateProfile"
            private set


        var COMPANY_BILL_DISCOUNT = BASE_URL + "billsDiscountingApi"
            private set
        var COMPANY_HIRE_PURCHASE = BASE_URL + "hirePurchaseLoanApplicationApi"
            private set
        var COMPANY_CHEQUE_DISCOUNTING = BASE_URL + "chequeDiscountingApi"
            private set
        var COMPANY_INSURANCE_PREMIUM_FINANCE= BASE_URL + "insurancePremiumFinanceApi"
            private set


        var INDIVIDUAL_PERSONAL_LOAN = BASE_URL + "personalLoanApi"
            private set
        var INDIVIDUAL_SALARY_ADVANCE = BASE_URL + "salaryAdvanceApi"
            private set
        var INDIVIDUAL_HIRE_PURCHASE = BASE_URL + "individualHirePurchaseApi"
            private set
        var INDIVIDUAL_CHEQUE_DISCOUNTING = BASE_URL + "individualChequeDiscountingApi"
            private set
        var INDIVIDUAL_INSURANCE_PREMIUM_FINANCE = BASE_URL + "individualInsurancePremiumApi"
            private set
    }
}
