/*
 * A list row of type 2 that advertises another app by its package.
 */
package com.ixremex.app.videodownloader.model

data class InHouseAdItem(val appPackage: String, val icon: String, val title: String, val desc: String) : ListItem {
    override val itemType: Int get() = 2
}
