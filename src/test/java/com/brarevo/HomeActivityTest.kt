package com.brarevo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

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

    private fun size(uri: Uri, activity: HomeActivity): Pair<Int, Int> {
        val bitmap = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        return bitmap.width to bitmap.height
    }

    /** The picture shared through the chooser, after a download click. */
    private fun sharedPicture(activity: HomeActivity): Uri {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.brarevo.provider", uri.authority)
        return uri
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun downloadSavesToGalleryAndShares() {
        val activity = launch()
        val rlMain = activity.findViewById<View>(R.id.rlMain)!!
        val rlInnerMain = activity.findViewById<View>(R.id.rlInnerMain)!!
        activity.findViewById<EditText>(R.id.etFieldName)!!.setText("Leg side trap")

        // Not yet held: asked for, then granted.
        activity.findViewById<View>(R.id.imgDownload)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(storage, request.requestedPermissions)
        shadowOf(activity.application).grantPermissions(*storage)
        activity.onRequestPermissionsResult(request.requestCode, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(rlMain.width to rlMain.height, size(sharedPicture(activity), activity))

        // Already held: saved and shared at once; without a field name only rlInnerMain.
        activity.findViewById<EditText>(R.id.etFieldName)!!.setText("")
        activity.findViewById<View>(R.id.imgDownload)!!.performClick()
        assertEquals(rlInnerMain.width to rlInnerMain.height, size(sharedPicture(activity), activity))

        val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH)
        val saved = activity.contentResolver.query(gallery, columns, null, null, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(0) to cursor.getString(1) else null }.toList()
        }
        assertEquals(2, saved.size)
        for ((_, path) in saved) assertEquals("Pictures/" + activity.getString(R.string.app_name), path.trimEnd('/'))
        assertEquals(rlMain.width to rlMain.height, size(Uri.withAppendedPath(gallery, saved[0].first.toString()), activity))
        assertEquals(rlInnerMain.width to rlInnerMain.height, size(Uri.withAppendedPath(gallery, saved[1].first.toString()), activity))
    }

    @Test
    fun refusedPermissionsShowDialogThatAsksAgainOrOpensSettings() {
        val activity = launch()
        val packageManager = shadowOf(activity.packageManager)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)

        // Refused, may be asked again: the dialog's button asks again.
        storage.forEach { packageManager.setShouldShowRequestPermissionRationale(it, true) }
        activity.findViewById<View>(R.id.imgDownload)!!.performClick()
        val first = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(first.requestCode, storage, denied)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.permissionsRequired), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(first, request)
        assertArrayEquals(storage, request.requestedPermissions)

        // Refused for good: the dialog's button opens this app's settings.
        storage.forEach { packageManager.setShouldShowRequestPermissionRationale(it, false) }
        activity.onRequestPermissionsResult(request.requestCode, storage, denied)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.permanentlyDeniedMessage), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.brarevo"), settings.data)
    }

    /** A finger at (x, y), raw screen coordinates as the listener reads them; then the frame runs. */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fielderInsideCircleFollowsFingerAndEdgeMoveIsDropped() {
        val player = launch().findViewById<View>(R.id.player1)!!
        val startX = player.x
        val startY = player.y
        touch(player, MotionEvent.ACTION_DOWN, startX + 10, startY + 10)
        touch(player, MotionEvent.ACTION_MOVE, startX - 10, startY + 20)
        assertEquals(startX - 20 to startY + 10, player.x to player.y)

        // Would reach the left edge (x 0): dropped, not clamped.
        touch(player, MotionEvent.ACTION_MOVE, 10f, startY + 20)
        assertEquals(startX - 20 to startY + 10, player.x to player.y)
    }

    @Test
    fun fielderOutsideCircleIsNudgedBackByQuadrant() {
        val activity = launch()
        val player = activity.findViewById<View>(R.id.player1)!!
        assertEquals(240, activity.findViewById<View>(R.id.rlParent)!!.width)
        // Circle of radius 120 centred at (120, 120); a 24px fielder at each place below is outside it.
        val cases = listOf(
            (190f to 170f) to (120f to 120f), // bottom right: 70 left, 50 up
            (190f to 30f) to (140f to 80f),   // top right: 50 left, 50 down
            (20f to 170f) to (70f to 120f),   // bottom left: 50 right, 50 up
            (20f to 30f) to (70f to 80f)      // top left: 50 right, 50 down
        )
        for ((outside, nudged) in cases) {
            // From inside, a drag takes it out; the next move nudges it back.
            touch(player, MotionEvent.ACTION_DOWN, player.x, player.y)
            touch(player, MotionEvent.ACTION_MOVE, outside.first, outside.second)
            assertEquals(outside, player.x to player.y)
            touch(player, MotionEvent.ACTION_MOVE, 0f, 0f)
            assertEquals(nudged, player.x to player.y)
        }
    }

    @Test
    fun typedFieldAndBowlerNamesShow() {
        val activity = launch()
        for ((id, name) in listOf(R.id.etFieldName to "Leg side trap", R.id.etBowlerName to "Off spinner")) {
            val box = activity.findViewById<EditText>(id)!!
            box.requestFocus()
            box.onCreateInputConnection(EditorInfo())!!.commitText(name, 1)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(name, box.text.toString())
            assertTrue(box.isShown && box.height > 0)
        }
    }

    @Test
    fun resetStartsTheScreenAgainWithoutMovesOrText() {
        val activity = launch()
        val player = activity.findViewById<View>(R.id.player1)!!
        val startX = player.x
        touch(player, MotionEvent.ACTION_DOWN, startX, player.y)
        touch(player, MotionEvent.ACTION_MOVE, startX - 20, player.y)
        assertEquals(startX - 20, player.x)
        activity.findViewById<EditText>(R.id.etFieldName)!!.setText("Leg side trap")

        activity.findViewById<View>(R.id.imgReset)!!.performClick()
        assertTrue(activity.isFinishing)
        val again = shadowOf(activity).nextStartedActivity
        assertEquals(activity.intent, again)
        val fresh = Robolectric.buildActivity(HomeActivity::class.java, again).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(startX, fresh.findViewById<View>(R.id.player1)!!.x)
        assertEquals("", fresh.findViewById<EditText>(R.id.etFieldName)!!.text.toString())
    }
}
