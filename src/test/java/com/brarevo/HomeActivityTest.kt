package com.brarevo

import android.os.Looper
import android.view.View
import android.view.ViewGroup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /** Starts the screen the way the launcher does and lets it lay out. */
    private fun launch(): HomeActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun opensFieldScreenWithEveryViewLaidOut() {
        val activity = launch()
        val players = listOf(
            R.id.player1, R.id.player2, R.id.player3, R.id.player4, R.id.player5,
            R.id.player6, R.id.player7, R.id.player8, R.id.player9
        )
        val others = listOf(
            R.id.rlMain, R.id.rlInnerMain, R.id.rlInnerParent, R.id.rlParent,
            R.id.etFieldName, R.id.etBowlerName, R.id.imgDownload, R.id.imgReset
        )
        for (id in players + others) {
            val view = activity.findViewById<View>(id)!!
            assertTrue(view.isShown && view.width > 0 && view.height > 0)
        }
        val circle = activity.findViewById<ViewGroup>(R.id.rlParent)!!
        assertEquals(circle.width, circle.height)
        val radius = circle.width / 2f
        for (id in players) {
            val player = activity.findViewById<View>(id)!!
            assertEquals(circle, player.parent)
            val distance = Math.hypot(
                (player.x + player.width / 2 - radius).toDouble(), (player.y + player.height / 2 - radius).toDouble()
            )
            assertTrue(distance + player.height / 2 + 17 <= radius)
        }
    }
}
