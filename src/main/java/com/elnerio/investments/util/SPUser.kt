/*
 * Reads and writes user profile strings in the private shared preferences file named "user", using
 * the key constants below. A missing key reads back as an empty string, and clear removes all
 * keys. The user type is stored in lower case, and isCompany and isIndividual compare it with "1"
 * and "2".
 */
package com.elnerio.investments.util

import android.content.Context

object SPUser {

    private var SP = "user"

    val USER_ID = "user_id"
    val USER_TYPE = "user_type"
    val USERNAME = "username"
    val FIRST_NAME = "first_name"
    val LAST_NAME = "last_name"
    val MIDDLE_NAME = "middle_name"
    val EMAIL = "email"
    val USER_TITLE = "user_title"
    val TITLE = "title"
    val GENDER = "gender"
    val PHYSICAL_ADDRESS = "physical_address"
    val PO_BOX = "po_box"
    val PIN_NUMBER = "pin_number"
    val ID_PASSPORT_NUMBER = "id_passport_number"
    val COMPANY = "company"
    val TYPE_OF_COMPANY = "type_of_company"
    val PHONE_NUMBER = "phone_number"

    fun setUserType(context: Context, value: String) {
        var sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        // Lower-casing changes only letters, so the values "1" and "2" are stored unchanged.
        sp.putString(USER_TYPE, value.toLowerCase()).apply()
    }

    fun getUserType(context: Context, value: String): String {
        var sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        return sp.getString(USER_TYPE, "")!!
    }

    fun getUserId(context: Context): String {
        var sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        return sp.getString(USER_ID, "")!!
    }

    fun getString(context: Context, key: String): String {
        var sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        return sp.getString(key, "")!!
    }

    fun setString(context: Context, key: String, value: String) {
        // Values that trim to nothing, and the text null in any case, are skipped and the old
        // value stays, so setString(ctx, EMAIL, "NULL") writes nothing.
        if (value.trim { it <= ' ' }.isNotEmpty() && !value.equals("null", true))
            context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * Removes every key in the user file, including keys not listed above.
     */
    fun clear(context: Context) {
        var sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        sp.clear().apply()
    }

    /**
     * True only when the stored type equals "1"; if no type is stored, both this and isIndividual
     * return false.
     */
    fun isCompany(context: Context): Boolean{
        var sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        return sp.getString(USER_TYPE, "")!!.equals("1", true)
    }

    fun isIndividual(context: Context): Boolean{
        var sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        return sp.getString(USER_TYPE, "")!!.equals("2", true)
    }
}
