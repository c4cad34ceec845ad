package com.garranex.mobile.core.utils

import com.garranex.mobile.core.models.ErrorsFlag

object ErrorsFlagHelper {

    // A flag is set when the character at the flag's value index is '1'
    fun getErrorsFlag(value: String?): List<ErrorsFlag> {
        if (value == null) {
            return emptyList()
        }
        val errorsFlags = mutableListOf<ErrorsFlag>()
        for (error in ErrorsFlag.values()) {
            // Indexes past the end of the string count as unset, so a short string just yields
            // fewer flags.
            if (value.length > error.value) {
                if (value[error.value] == '1') {
                    // Inserting at the front returns flags in reverse declaration order.
                    errorsFlags.add(0, error)
                }
            }
        }
        return errorsFlags
    }
}
