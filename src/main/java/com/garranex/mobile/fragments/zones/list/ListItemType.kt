/*
 * Tags list row views by kind, each with a matching string value.
 */
package com.garranex.mobile.fragments.zones.list

enum class ListItemType(val value: String) {
    RegularItem("RegularItem"),
    AddNewItem("AddNewItem")
}
