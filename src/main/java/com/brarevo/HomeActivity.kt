/*
 * Shows nine player images that the user can drag, keeps them inside a circle measured from
 * rlParent, and exports the arranged screen as a JPEG that is saved to the gallery and then
 * shared. initData binds the views and measures the circle once. initListener wires the reset and
 * download buttons and adds a lasting layout listener that gives each player a
 * CustomTouchListener. Download goes through askPermissions on API 23 and above, which reports
 * back through onPermissionsGranted or onPermissionsDenied, or calls captureImage directly on
 * older versions. The touch listeners read circleRadius and the centre, and write into activity
 * fields that all nine listeners share.
 */
package com.brarevo

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.example.interfaces.PermissionsInterface

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import unnamed.BaseActivity

class HomeActivity : BaseActivity(), PermissionsInterface {

    /**
     * Each player view gets its own CustomTouchListener; the null checks in initListener skip any
     * player missing from the layout.
     */
    private var player1: ImageView? = null
    private var player2: ImageView? = null
    private var player3: ImageView? = null
    private var player4: ImageView? = null
    private var player5: ImageView? = null
    private var player6: ImageView? = null
    private var player7: ImageView? = null
    private var player8: ImageView? = null
    private var player9: ImageView? = null
    /**
     * rlParent's width gives the circle's radius, and its width and height set the drag bounds
     * passed to every touch listener.
     */
    private var rlParent: RelativeLayout? = null
    private var rlInnerParent: RelativeLayout? = null
    private var rlInnerMain: RelativeLayout? = null
    /**
     * captureImage renders rlMain when the field name is non-empty, and rlInnerMain otherwise.
     */
    private var rlMain: RelativeLayout? = null
    private var etFieldName: EditText? = null
    private var imgDownload: ImageView? = null
    private var etBowlerName: EditText? = null
    private var imgReset: ImageView? = null
    /**
     * Holds this activity, so the result of askPermissions returns to onPermissionsGranted or
     * onPermissionsDenied.
     */
    private var permissionsInterface: PermissionsInterface? = null
    /**
     * Its size picks the singular or plural message in onPermissionsDenied; with two entries here,
     * the plural one.
     */
    private val permissions: Collection<String> = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * The circle sits at (radius, radius) with radius set to half of rlParent's width, so a width
     * of 1000 gives radius 500 and centre (500, 500). Until the first layout pass sets them, both
     * stay 0, and every move then counts as outside the circle.
     */
    private var circleRadius: Float = 0f
    private var centreX: Float = 0f
    private var centreY: Float = 0f

    private var rectWidth: Int = 0
    private var rectHeight: Int = 0
    /**
     * Scratch values written on every ACTION_MOVE by whichever listener is active; all nine
     * players share them.
     */
    private var distanceX: Float = 0f
    private var distanceY: Float = 0f
    private var playerX: Float = 0f
    private var playerY: Float = 0f
    private var finalDistance: Float = 0f
    /** rlParent's width and height when the players' touch listeners were last set. */
    private var listenerSize: Pair<Int, Int>? = null


    override fun getLayoutView(): Int {
        return R.layout.activity_home
    }

    override fun getActivityContext(): AppCompatActivity {
        return this
    }

    /**
     * The views must be bound before getParentHeightWidth, which dereferences rlParent.
     */
    override fun initData() {

        permissionsInterface = this
        player1 = findViewById(R.id.player1)
        player2 = findViewById(R.id.player2)
        player3 = findViewById(R.id.player3)
        player4 = findViewById(R.id.player4)
        player5 = findViewById(R.id.player5)
        player6 = findViewById(R.id.player6)
        player7 = findViewById(R.id.player7)
        player8 = findViewById(R.id.player8)
        player9 = findViewById(R.id.player9)
        rlParent = findViewById(R.id.rlParent)
        rlInnerParent = findViewById(R.id.rlInnerParent)
        rlMain = findViewById(R.id.rlMain)
        rlInnerMain = findViewById(R.id.rlInnerMain)
        etFieldName = findViewById(R.id.etFieldName)
        etBowlerName = findViewById(R.id.etBowlerName)
        imgDownload = findViewById(R.id.imgDownload)
        imgReset = findViewById(R.id.imgReset)


         getParentHeightWidth()
    }


    /**
     * The listener removes itself on its first call, so the circle comes from the first layout
     * only; later size changes do not update the radius or centre.
     */
    private fun getParentHeightWidth() {

        val vto: ViewTreeObserver = rlParent!!.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Older platforms only have the deprecated method name; both branches remove this
                // same listener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rlParent!!.viewTreeObserver
                        .removeGlobalOnLayoutListener(this)
                } else {
                    rlParent!!.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
                val width = rlParent!!.width
                val height = rlParent!!.height

                // Integer division happens before the conversion, so a width of 1001 gives 500f.
                circleRadius = (width / 2).toFloat()
                centreX = circleRadius
                centreY = circleRadius


            }
        })
    }

    override fun initListener() {

        // Reset finishes the activity and restarts it with the same intent, which puts every
        // player back at its layout position; overridePendingTransition(0, 0) suppresses the
        // transition animation.
        imgReset!!.setOnClickListener {
            finish()
            startActivity(intent)
            overridePendingTransition(0, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }

        imgDownload!!.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                askPermissions(permissions, permissionsInterface!!)
            } else {
                captureImage()
            }
        }

        // This listener is never removed, so it runs on every layout pass. Only a pass that changes
        // the parent size gives every player a new CustomTouchListener holding that size, so a
        // pass during a drag (keyboard shown, text typed) keeps the dragged player's dX/dY.
        rlParent!!.viewTreeObserver.addOnGlobalLayoutListener {
            // For example, showing the keyboard changes the height, which attaches new listeners
            // with reset dX and dY; typing at the same size returns here.
            val parentSize = rlParent!!.width to rlParent!!.height
            if (listenerSize == parentSize) return@addOnGlobalLayoutListener
            listenerSize = parentSize
            // All nine blocks are identical. Each new listener captures the current parent size as
            // its drag bounds, replacing the previous listener.
            if (player1 != null) {
                player1!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player2 != null) {
                player2!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player3 != null) {
                player3!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player4 != null) {
                player4!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player5 != null) {
                player5!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player6 != null) {
                player6!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player7 != null) {
                player7!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player8 != null) {
                player8!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }

            if (player9 != null) {
                player9!!.setOnTouchListener(
                    CustomTouchListener(
                        rlParent!!.width , rlParent!!.height
                    )
                )
            }
        }
    }

    /**
     * The bitmap matches the chosen view's current size, and draw renders that view's whole
     * hierarchy into it. Bitmap.createBitmap throws if either dimension is 0, so the view must
     * already be laid out.
     */
    private fun captureImage() {

        val bm: Bitmap
        if (etFieldName!!.text.isNotEmpty()) {

            bm = Bitmap.createBitmap(
                rlMain!!.width, rlMain!!.height, Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bm)
            rlMain!!.draw(canvas)

        } else {

            bm = Bitmap.createBitmap(
                rlInnerMain!!.width, rlInnerMain!!.height, Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bm)
            rlInnerMain!!.draw(canvas)

        }

        Log.e("bitmap}}", "bitmap}}" + bm)

        // Saving and sharing each compress the bitmap separately, so one tap writes two JPEG
        // files: one in the gallery and one in the cache.
        saveImage(bm)

        shareImage(bm)

    }

    private fun shareImage(bitmap: Bitmap) {

        // Files go under externalCacheDir/<app_name>/<millisecond timestamp>.jpg at quality 100.
        val directory = File(externalCacheDir, getString(R.string.app_name))
        directory.mkdirs()

        val imageName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(directory, imageName)
        try {
            val fOut = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // FileProvider only resolves this authority and path if the manifest declares a provider
        // named packageName + ".provider" whose paths include this cache folder.
        val outputUri = FileProvider.getUriForFile(
            this, applicationContext.packageName + ".provider", file
        )

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Gives the app chosen in the chooser read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, outputUri)
        intent.type = "image/*"

        startActivity(Intent.createChooser(intent, "Share using..."))

    }

    /**
     * Sends an existing URI through a share chooser; any exception from startActivity is caught
     * and printed.
     */
    private fun shareImageVia(uri: Uri?) {

        Log.e("shareImageVia}}", "shareImageVia}}" + uri)

        try {
            val share = Intent(Intent.ACTION_SEND)
            share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.putExtra(Intent.EXTRA_STREAM, uri)
            share.type = "image/jpg"
            startActivity(Intent.createChooser(share, "Share with"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On API 29 and above, inserts a MediaStore row under Pictures/<app_name> marked pending,
     * writes the JPEG to it, then clears the pending flag so other apps can see it. If insert
     * returns null, nothing is written. Below API 29, writes straight to <external
     * storage>/<app_name> and registers the absolute path through the DATA column.
     */
    private fun saveImage(bmpImage: Bitmap) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = contentValues()

            contentValues.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name)
            )

            contentValues.put(MediaStore.Images.Media.IS_PENDING, true)
            // RELATIVE_PATH and IS_PENDING are introduced in API 29.
            val uri = contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri != null) {
                try {
                    saveImageToStream(
                        bmpImage,
                        contentResolver.openOutputStream(uri)
                    )
                    // This runs after saveImageToStream returns, even when that method caught a
                    // write error itself.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, false)
                    contentResolver.update(uri, contentValues, null, null)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else {

            val directory = File(
                Environment.getExternalStorageDirectory()
                    .toString() + "/" + getString(R.string.app_name)
            )

            if (!directory.exists()) {
                // mkdirs also creates missing parent folders, and its result is not checked.
                directory.mkdirs()
            }

            val timeStamp = System.currentTimeMillis().toString()
            val imageName = "$timeStamp.jpg"
            val file = File(directory, imageName)

            try {
                saveImageToStream(bmpImage, FileOutputStream(file))

                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, file.absolutePath)
                // .DATA is deprecated in API 29
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * DATE_ADDED is in seconds and DATE_TAKEN is in milliseconds, so 1,234,567 ms is stored as
     * 1234 and 1234567 respectively.
     */
    private fun contentValues(): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        }
        return values
    }


    /**
     * A null stream, which openOutputStream may return, writes nothing. The stream is closed after
     * compress, and any exception is printed instead of thrown.
     */
    private fun saveImageToStream(bitmap: Bitmap?, outputStream: OutputStream?) {
        if (outputStream != null) {
            try {
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * A permanent denial uses permanentlyDeniedMessage; otherwise the permission count picks the
     * message. Both cases go to openPermissionsScreen with the same permission list.
     */
    override fun onPermissionsDenied(isPermanentlyDenied: Boolean) {
        val message: String = if (isPermanentlyDenied) getString(R.string.permanentlyDeniedMessage) else {
            if (permissions.size == 1) getString(R.string.permissionRequired)
            else getString(R.string.permissionsRequired)
        }
        openPermissionsScreen(isPermanentlyDenied, message, this,permissions)
    }

    /**
     * Grant leads straight to capture, so the download tap completes without a second tap.
     */
    override fun onPermissionsGranted() {
        captureImage()
    }

    /**
     * Inner class so it can read the circle fields and rlParent. parentWidth/parentHeight receive
     * rlParent's size.
     */
    inner class CustomTouchListener(val parentWidth : Int,  val parentHeight : Int) : View.OnTouchListener {
        /**
         * Offset from the finger's raw screen position to the view's x/y at ACTION_DOWN. For
         * example, view x 200 and rawX 350 give dX -150, so a move to rawX 400 places the view at
         * 250, keeping the same grab point.
         */
        private var dX = 0f
        private var dY = 0f

        override fun onTouch(v: View, e: MotionEvent): Boolean {

            when (e.action) {

                MotionEvent.ACTION_DOWN -> {

                    dX = v.x - e.rawX
                    dY = v.y - e.rawY
                }

                MotionEvent.ACTION_MOVE -> {

                    // Centre of the player in rlParent coordinates; measuredWidth / 2 is integer
                    // division.
                    playerX = v.x + v.measuredWidth/2
                    playerY = v.y + v.measuredHeight/2

                    distanceX = centreX - playerX
                    distanceY = centreY - playerY
                    // A player counts as outside when distance + half its height + 17 exceeds the
                    // radius. With radius 500 and height 100, it can follow the finger only while
                    // its centre is within 433 of the circle's centre.
                    finalDistance = Math.sqrt((distanceX * distanceX + distanceY * distanceY).toDouble()).toFloat()

                    // Outside the circle: push the player back toward the centre
                    if (finalDistance+v.measuredHeight/2+17 > circleRadius){

                        // Picks a quadrant by comparing v.x with width minus radius, which is the
                        // centre line when the circle spans rlParent's width. The vertical test
                        // uses rlParent's own y offset plus the radius. Each quadrant moves the
                        // view a fixed step toward the centre at once (duration 0) instead of
                        // following the finger.
                        if (v.x > rlParent!!.width - circleRadius){
                            Log.e("right Outside}}", "right Outside}}")

                            if (v.y > rlParent!!.y + circleRadius){
                                Log.e("bottom right Outside}}", "bottom right Outside}}")

                                val newX = v.x - 70
                                val newY = v.y - 50

                                // A step is applied only if the new position stays strictly inside
                                // the parent bounds; otherwise the view stays where it is.
                                if (newX > 0 && newX < parentWidth - v.width && newY > 0
                                    && newY < parentHeight - v.height
                                ) v.animate()
                                    .x(newX)
                                    .y(newY)
                                    .setDuration(0)
                                    .start()

                            }else{

                                val newX = v.x - 50
                                val newY = v.y + 50

                                if (newX > 0 && newX < parentWidth - v.width && newY > 0
                                    && newY < parentHeight - v.height
                                ) {
                                    v.animate()
                                        .x(newX)
                                        .y(newY)
                                        .setDuration(0)
                                        .start()
                                    Log.e("up right Outside}}", "up right Outside}}")
                                }

                            }

                        }else {

                            if (v.y > rlParent!!.y + circleRadius){
                                val newX = v.x + 50
                                val newY = v.y - 50

                                if (newX > 0 && newX < parentWidth - v.width && newY > 0
                                    && newY < parentHeight - v.height
                                ) {
                                    v.animate()
                                        .x(newX)
                                        .y(newY)
                                        .setDuration(0)
                                        .start()
                                } else {
                                    // Consumes the event early, which skips the log line below.
                                    return true
                                }
                                Log.e("bottom left Outside}}", "bottom left Outside}}")
                            }else{
                                val newX = v.x + 50
                                val newY = v.y + 50

                                if (newX > 0 && newX < parentWidth - v.width && newY > 0
                                    && newY < parentHeight - v.height
                                ) {
                                    v.animate()
                                        .x(newX)
                                        .y(newY)
                                        .setDuration(0)
                                        .start()
                                } else {
                                    return true
                                }

                                Log.e("up left Outside}}", "up left Outside}}")
                            }
                            Log.e("left Outside}}", "left Outside}}")

                        }

                    }else{
                        // Inside the circle, the view follows the finger using the ACTION_DOWN
                        // offset, within the same strict parent bounds.
                        val newX = e.rawX + dX
                        val newY = e.rawY + dY

                        Log.e("newX}}", "newX}}" + newX)
                        Log.e("newX}}", "newY}}" + newY)

                        if (newX > 0 && newX < parentWidth - v.width && newY > 0
                            && newY < parentHeight - v.height
                        ) v.animate()
                            .x(newX)
                            .y(newY)
                            .setDuration(0)
                            .start()
                    }

                }

            }
            // Returning true for every event keeps this view receiving the rest of the gesture's
            // MOVE events.
            return true
        }

    }
}
