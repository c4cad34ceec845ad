/*
 * Lists the two zone list tabs: List and Tiles.
 */
package com.garranex.mobile.fragments.zones

enum class ZoneListTabs {
    List, Tiles
}
