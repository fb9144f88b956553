package com.elnerio.investments

/**
 * The loan calculator page, shown like the other web pages from its "url" and "title" extras.
 */
class LoanCalculatorActivity : WebViewActivity()
