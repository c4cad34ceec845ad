/*
 * Checks, through the app's own screens, that a house's owner can invite another account by e-mail
 * and remove it again, and that text which is not an e-mail address invites no one. Each test
 * opens the main screen, goes to the house's users and taps add. The invitation screen's result is
 * handed back to the main screen by hand. The shown list and the house's stored users are then
 * polled until they match what is expected.
 */
package com.garranex.mobile.settings

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.garranex.mobile.AttachUserActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.settings.HouseUsersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HouseUsersTest : SettingsTestBase() {

    /**
     * Each row's first text is taken as its user. With only the logged-in account in the house,
     * this reads listOf(email).
     */
    private fun users(main: MainActivity) = rows(main.findViewById<ListView>(R.id.house_users_list_view)).map { it.first() }

    private fun storedUsers() = cloud { houses.getValue(houseId).users.map { it.userName } }

    /** Opens the house's users and taps the add button: the invitation screen, for this house. */
    private fun openInvitation(main: MainActivity): Pair<android.content.Intent, AttachUserActivity> {
        openSettings(main)
        tapTo<HouseUsersFragment>(main, R.id.settings_house_users_button)
        waitUntil(what = "the house's users") { users(main) == listOf(email) }
        main.findViewById<View>(R.id.users_add_new_user).performClick()
        // The invitation screen is started for a result. Its intent is kept so that the result can
        // later be delivered against the same request.
        val request = nextStarted()
        return request to follow(request)
    }

    private fun invite(screen: AttachUserActivity, address: String) {
        screen.findViewById<EditText>(R.id.add_user_email_text).setText(address)
        screen.findViewById<View>(R.id.add_user_next_button).performClick()
    }

    @Test
    fun inviteAndRemoveAUser() {
        val (guest, _) = account()
        val main = openMainScreen()
        val (request, invitation) = openInvitation(main)
        assertEquals(houseId, request.getStringExtra("HOUSE_ID_EXTRAS"))
        invite(invitation, guest)
        waitUntil(what = "the invitation screen to close") { invitation.isFinishing }
        assertEquals(listOf(email, guest), storedUsers())
        // The result code and intent that the invitation screen set are passed to the main screen
        // against the original request before the list is checked for the guest.
        shadowOf(main).receiveResult(request, shadowOf(invitation).resultCode, shadowOf(invitation).resultIntent)
        // Both sides are sorted, so the check holds whatever order the list shows its users in.
        waitUntil(what = "the guest on the list") { users(main).sorted() == listOf(email, guest).sorted() }

        val list = main.findViewById<ListView>(R.id.house_users_list_view)
        // The guest's row is found by its texts rather than by a fixed position, since its place
        // depends on the list's order.
        list.getChildAt(rows(list).indexOfFirst { guest in it }).findViewById<View>(R.id.user_delete_button).performClick()
        confirmPrompt(main)
        waitUntil(what = "the guest removed from the house") { storedUsers() == listOf(email) }
        waitUntil(what = "the guest off the list") { users(main) == listOf(email) }
    }

    @Test
    fun onlyAnEmailAddressIsInvited() {
        val main = openMainScreen()
        val (_, invitation) = openInvitation(main)
        invite(invitation, "not an address")
        // Nothing here can be waited for. The fixed pause gives a wrongly accepted invite time to
        // close the screen or reach the stored users before both are checked.
        pause(1_000)
        assertFalse(invitation.isFinishing)
        assertEquals(listOf(email), storedUsers())
    }
}
