/*
 * Lists the two scaling choices, CROP and FIT, that callers choose between.
 */
package com.elnerio.investments.util

enum class ScalingLogic {
    CROP,

    FIT
}
