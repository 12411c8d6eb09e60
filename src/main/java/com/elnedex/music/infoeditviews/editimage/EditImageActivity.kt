/*
 * Edits one image slot of the shared workingItem, starting from the "url" extra and letting the
 * user replace the image from the camera, the photo library or a web search screen, crop it, or
 * report it. Images from these sources that decode are resized with Helper.resizeBitmap and
 * written by saveBitmap as a JPEG into a fresh cache file, whose absolute path becomes
 * currentPhotoPath. That path is the state the toolbar buttons, the cropper, the report call and
 * the returned result all read. createImageFile moves currentPhotoPath as a side effect, so flows
 * that may need the earlier path save it first, in pathBeforeCamera or cropSourceUri. Back writes
 * the path into workingItem and returns RESULT_OK; any other menu item closes without a result.
 */
package com.elnedex.music.infoeditviews.editimage

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.AttrRes
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.color.MaterialColors
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityEditImageBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.Item
import com.elnedex.music.helper.setVisible
import com.elnedex.music.helper.workingItem
import com.yalantis.ucrop.UCrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects

/**
 * Every result callback below is registered as a field initializer, so it exists before the
 * activity is started, as the Activity Result API requires.
 */
class EditImageActivity : BaseActivity() {

    /**
     * Assigned in onCreate; the result callbacks and toolbarButtonSetup dereference it, so none of
     * them may run before setContentView.
     */
    private lateinit var binding: ActivityEditImageBinding




    /**
     * The image handed to the cropper by cropImage(); it stays null until a crop starts.
     */
    private var cropSourceUri: Uri? = null
    /**
     * Holds the FileProvider URI of the camera file, the crop output, or the parsed url extra;
     * takePicture loads from it, so it must still name the camera file when the camera returns.
     */
    private var currentUri: Uri? = null
    /**
     * The empty string means no image, and toolbarButtonSetup then disables crop and report.
     * Otherwise it is the url extra as given or an absolute cache path made by createImageFile.
     */
    var currentPhotoPath: String = ""
    // The path put back when the camera returns no picture.
    private var pathBeforeCamera = ""
    // The image the slot came with ("url") is never deleted here, so Cancel still finds it.
    private fun showsSlotImage() = currentPhotoPath == intent.getStringExtra("url")
    /**
     * Absolute path of the empty crop output made in cropImage(), kept so that a cancelled crop
     * can delete it.
     */
    private var cropDestinationPath: String = ""




    // Used when we select a new image from the web results

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    private val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
    { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Results without data are ignored.
            val intent = result.data
            if (intent != null) {
                // Only request 2008 is acted on; any other value, including the default 0 when the
                // extra is missing, falls to the empty else branch.
                val request = intent.getIntExtra("request", 0)
                when (request) {
                    2008 -> {
                        val imageUrl = intent.getStringExtra("image_url")

                        // Glide shows a placeholder while loading the chosen URL, and the listener
                        // then turns the loaded drawable into a saved file.
                        Glide.with(this)
                            .load(imageUrl)
                            .diskCacheStrategy(Config.diskCache())
                            .placeholder(R.drawable.placeholder)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    val message = e!!.localizedMessage
                                    println (message)
                                    val title = "Image Error"
                                    val mess = "There was a problem loading this image. Please choose a different one."
                                    Helper.showSimpleAlert(title, mess, this@EditImageActivity)
                                    // Clearing the path makes toolbarButtonSetup grey out crop and
                                    // report. Returning false lets Glide go on with its own
                                    // failure handling for the target.
                                    currentPhotoPath = ""
                                    invalidateOptionsMenu()
                                    toolbarButtonSetup()
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    //resource is the Drawable get it and use it
                                    val drawable = resource
                                    var bitmap: Bitmap? = null


                                    // A bitmap drawable gives its bitmap directly and a GIF gives
                                    // its first frame; any other drawable type leaves bitmap null,
                                    // so nothing is saved or redrawn and currentPhotoPath keeps
                                    // its old value.
                                    if (drawable is BitmapDrawable) {
                                        bitmap = drawable.bitmap
                                    } else if (drawable is GifDrawable) {
                                        bitmap = drawable.firstFrame
                                    }

                                    if (bitmap != null) {
                                        val newBitmap = Helper.resizeBitmap(bitmap)
                                        saveBitmap(newBitmap)

                                        // saveBitmap has already moved currentPhotoPath to the new
                                        // file, so this shows the stored quality-50 JPEG rather
                                        // than the resized bitmap held in memory.
                                        val drawBitmap = BitmapFactory.decodeFile(currentPhotoPath)
                                        binding.ivImage.setImageBitmap(drawBitmap)
                                        invalidateOptionsMenu()
                                        toolbarButtonSetup()
                                    }

                                    // Returning true tells Glide the result was handled, so it
                                    // does not set the drawable into ivImage itself; the view
                                    // shows only what was set above.
                                    return true
                                }
                            })
                            .into(binding.ivImage)
                    }
                    else -> {}
                }
            }
        }
    }

    ////////////////////////////////// CAMERA ///////////////////////////////////////////////////

    // Handles the result of the crop screen; a cancelled crop restores the source image path
    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    private val cropImage = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { uCropResult: ActivityResult ->

        if (uCropResult.resultCode == Activity.RESULT_OK) {

            val uCropData = uCropResult.data
            // Reads back the destination URI that cropImage() passed to UCrop.of.
            val uri: Uri? = UCrop.getOutput(uCropData!!)

            currentUri = uri

            if (uri != null) {
                // processUri decodes the crop output completely before saveBitmap deletes it (it
                // is the file currentPhotoPath names) and writes the result to another new cache
                // file.
                processUri(uri)
            }

        } else if (uCropResult.resultCode == Activity.RESULT_CANCELED) {
            // Deletes the unused crop destination and puts back the crop source as its URI
            // string, because createImageFile moved currentPhotoPath to that destination.
            File(cropDestinationPath).delete()
            currentPhotoPath = cropSourceUri.toString()
        }

        // Runs for every result code, so the menu and buttons follow whatever currentPhotoPath
        // ended up as.
        invalidateOptionsMenu()

        toolbarButtonSetup()
    }


    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Permission is granted. Continue the action or workflow in your
            // app.

            Objects.requireNonNull(applicationContext)
            // createImageFile on the next line overwrites currentPhotoPath, so the earlier path is
            // kept here for a camera that returns no picture.
            pathBeforeCamera = currentPhotoPath
            val imageFile = createImageFile()

            // The camera app writes through this content URI. FileProvider.getUriForFile throws
            // IllegalArgumentException if the file is outside the paths configured for this
            // authority.
            this.currentUri = FileProvider.getUriForFile(applicationContext, "com.elnedex.music.provider", imageFile)

            //Launches the device camera
            takePicture.launch(this.currentUri)

        }
    }


    // Gets a photo from the camera
    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { result: Boolean ->
            if (result) {


                // currentUri still names the file the camera has just written.
                Glide.with(this)
                    .load(currentUri)
                    .diskCacheStrategy(Config.diskCache())
                    .placeholder(R.drawable.placeholder)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            val message = e!!.localizedMessage
                            println (message)
                            val title = "Image Error"
                            val mess = "There was a problem loading this image. Please try again."
                            Helper.showSimpleAlert(title, mess, this@EditImageActivity)
                            currentPhotoPath = ""
                            invalidateOptionsMenu()
                            toolbarButtonSetup()
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            //resource is the Drawable get it and use it
                            val drawable = resource
                            val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
                            val newBitmap = Helper.resizeBitmap(bitmap)
                            // saveBitmap deletes the raw camera file at currentPhotoPath, unless
                            // it equals the url extra, and writes the resized JPEG to a new file.
                            saveBitmap(newBitmap)
                            // Unlike the web branch, this shows the resized bitmap from memory
                            // instead of decoding the saved file.
                            binding.ivImage.setImageBitmap(newBitmap)
                            invalidateOptionsMenu()
                            toolbarButtonSetup()
                            return true
                        }
                    })
                    .into(binding.ivImage)

            } else if (!showsSlotImage()) {
                // No picture: the empty file made for the camera goes, and the slot keeps its image.
                // A screen rebuilt while the camera was open already holds the image it was opened
                // with, which is never deleted nor replaced.
                File(currentPhotoPath).delete()
                currentPhotoPath = pathBeforeCamera
            }
        }

    // Gets a photo from the photo library
    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    private val photoLibrary = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null)
            // A cancelled picker gives null and leaves the slot and all state unchanged.
            processUri(uri)
    }


    /**
     * Shared by the photo library and crop results: decodes the URI, applies its EXIF orientation,
     * resizes, saves and displays the image, then refreshes the menu and buttons.
     */
    private fun processUri(uri: Uri) {

        try {
            // Uses ImageDecoder on API 28 and up; older devices use the MediaStore call.
            val bitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(this.contentResolver, uri)
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
            }

            bitmap?.let { mainBitmap ->

                val newBitmap = modifyOrientation(mainBitmap, uri)
                val resizedBitmap = Helper.resizeBitmap(newBitmap)
                saveBitmap(resizedBitmap)
                binding.ivImage.setImageBitmap(resizedBitmap)
                invalidateOptionsMenu()
                toolbarButtonSetup()

            } ?: kotlin.run {
                invalidateOptionsMenu()
                toolbarButtonSetup()
                Helper.showSimpleAlert(getString(R.string.edit_image_loading_error_title),
                    getString(R.string.edit_image_loading_error_message),
                    this)
            }

        } catch (e: Exception) {
            // Catches any exception from decoding through saving and only shows an alert; the
            // buttons are not refreshed on this path.
            val title = "Apologies"
            val mess = "We can't process this image for some reason. Please choose a different one."
            Helper.showSimpleAlert(title, mess, this)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEditImageBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setupToolbar(R.id.tb_edit_image_top, getString(R.string.toolbar_edit_image))

        binding.btnReport.setOnClickListener { reportImage() }
        binding.btnCrop.setOnClickListener { cropImage() }
        binding.btnWebSearch.setOnClickListener { webImageSearch() }

        binding.btnPhotoLibrary.setOnClickListener {
            photoLibrary.launch("image/*")
        }

        binding.btnCamera.setOnClickListener {

            // The camera flow starts only in the permission callback when access is granted; a
            // denial does nothing.
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }

        // Don't show the camera button if there is not a camera on the device
        val packageManager: PackageManager = this.packageManager
        binding.btnCamera.setVisible(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        // The spacer copies the camera button's visibility so that its gap goes with it.
        binding.spaceCamera.visibility = binding.btnCamera.visibility


        // A missing url extra gives an empty path, which toolbarButtonSetup treats as no image.
        currentPhotoPath = intent.getStringExtra("url") ?: ""
        currentUri = currentPhotoPath.toUri()

        val glideImage = Config.glideLoadImage(currentPhotoPath, this)
        glideImage.into(binding.ivImage)



        // Must come after the binding is inflated; it reads currentPhotoPath for the first time.
        toolbarButtonSetup()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun toolbarButtonSetup() {
        // Only the empty string counts as no image; any non-empty path enables both buttons,
        // whether or not a file exists there.
        if (currentPhotoPath == "") {
            binding.btnCrop.isEnabled = false
            binding.btnReport.isEnabled = false
            binding.btnCrop.setColorFilter(Color.GRAY)
            binding.btnReport.setColorFilter(Color.GRAY)
        } else {
            binding.btnCrop.isEnabled = true
            binding.btnReport.isEnabled = true
            // Falls back to white when the theme does not resolve that attribute.
            val whiteDayColorNight = MaterialColors.getColor(this, R.attr.whiteDayColorNight, Color.WHITE)
            binding.btnCrop.setColorFilter(whiteDayColorNight)
            binding.btnReport.setColorFilter(whiteDayColorNight)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_image_top_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) {
            // Every menu item except Up discards a file made on this screen (never the image the
            // slot came with) and closes without setting a result, so the caller sees
            // RESULT_CANCELED.
            if (!showsSlotImage()) File(currentPhotoPath).delete()
            finish()
        }
        // Up skips the branch above and is left to the superclass call.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Figure out which image is being edited and set the new one into the item
        val imageNumber = intent.getIntExtra("image_number", 0)
        // Keys count slots from 1, so image_number 0 writes image_url_1 and image_number 2 writes
        // image_url_3.
        workingItem["image_url_${imageNumber + 1}"] = currentPhotoPath

        val intent = Intent().apply {
            // The caller gets the zero-based slot number back as position.
            putExtra("position", imageNumber)
        }
        setResult(Activity.RESULT_OK, intent)

        // setResult must come before this call, which finishes the activity and delivers the
        // result.
        super.onBackPressed()
    }

    private fun reportImage() {
        // The coroutine runs on the main thread in a new scope that is not tied to this activity's
        // lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            Item.reportImage(currentPhotoPath, this@EditImageActivity)
        }
    }

    /**
     * Resolves a theme attribute, following references by default, and returns the raw data word,
     * which is the color when the attribute resolves to a color value.
     */
    fun Context.getColorFromAttr(@AttrRes attrColor: Int, typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true): Int {
        theme.resolveAttribute(attrColor, typedValue, resolveRefs)
        return typedValue.data }

    private fun cropImage() {



        val file = File(currentPhotoPath)
        if (file.exists()) {
            cropSourceUri = File(currentPhotoPath).toUri()
        } else {
            cropSourceUri = currentPhotoPath.toUri()
        }

        if (cropSourceUri == null) {
            Helper.showSimpleAlert(getString(R.string.edit_image_loading_error_title),
                getString(R.string.edit_image_loading_error_message),
                this)
        } else {

            // The empty destination file is made before cropping and UCrop writes its result into
            // it.
            val imageFile = createImageFile()
            val imageUri = imageFile.toUri()

            cropDestinationPath = imageUri.path ?: ""


            val options = UCrop.Options()
            // Themes the crop screen from this activity's theme attributes so that it matches the
            // app's toolbar colors.
            options.setToolbarWidgetColor(getColorFromAttr(R.attr.whiteDayColorNight))
            options.setActiveControlsWidgetColor(getColorFromAttr(androidx.appcompat.R.attr.colorPrimary))
            options.setToolbarColor(getColorFromAttr(R.attr.toolbarBackgroundColor))
            options.setStatusBarColor(getColorFromAttr(R.attr.toolbarBackgroundColor))


            val intent = UCrop.of(cropSourceUri!!, imageUri).
                withOptions(options).getIntent(this)

            cropImage.launch(intent)
        }
    }


    private fun webImageSearch() {
        val intent = Intent(this, WebImageSearchActivity::class.java)
        // Its result arrives in startForResult, which acts only on request 2008.
        startForResult.launch(intent)
    }

    /**
     * Returns the bitmap unchanged when the stream cannot be opened or EXIF cannot be read.
     */
    private fun modifyOrientation(bitmap: Bitmap, imagePath: Uri): Bitmap {
        val ei: ExifInterface? = try {
            val inputStream: InputStream? = this.contentResolver.openInputStream(imagePath)
            if (inputStream != null) ExifInterface(inputStream) else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
        // The return inside let leaves modifyOrientation itself, so the final return bitmap is
        // reached only when there is no EXIF reader.
        ei?.let{

        // A missing orientation tag reads as ORIENTATION_NORMAL, which falls to the else branch
        // and returns the bitmap as is.
        val orientation = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)

        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90F)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180F)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270F)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, horizontal = true, vertical = false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, horizontal = false, vertical = true)
            // Transverse is done as a 270-degree turn followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSVERSE -> flip(rotate(bitmap, 270F), horizontal = true, vertical = false)
            else -> bitmap
        }
    }
        return bitmap
    }

    /**
     * Builds a new bitmap through a rotation matrix; for 90 or 270 degrees width and height swap,
     * so 400x300 becomes 300x400. Filtering smooths the resampling.
     */
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    /**
     * A scale of -1 on an axis mirrors along it, and createBitmap shifts the result back into
     * positive coordinates, so the size stays the same.
     */
    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.preScale(if (horizontal) -1F else 1F, if (vertical) -1F else 1F)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Callers have already decoded the image into memory, so deleting the file it came from is
     * harmless here.
     */
    fun saveBitmap(bitmap: Bitmap) {
        val photoFile = File(currentPhotoPath)
        // Whatever currentPhotoPath points at is deleted before a new file is made, unless it is
        // the image the slot came with ("url"), which Cancel must leave in place. It can be the raw
        // camera file or the crop output. File.delete returns false when nothing exists at that path.
        if (photoFile.exists() && !showsSlotImage()) {photoFile.delete()}
        // createImageFile moves currentPhotoPath to this new file, which is how callers find the
        // saved result.
        val fileOutputStream = FileOutputStream(createImageFile())
        // JPEG at quality 50 on the 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)
        fileOutputStream.close()
    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // In the cache dir (Android's default temp directory), which the FileProvider shares with
        // the camera. createTempFile adds random characters, so two files made in the same second
        // still get different names.
        val imageFile = File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            cacheDir
        )

        // Every call changes currentPhotoPath as a side effect; the camera, crop and save flows
        // all depend on this.
        currentPhotoPath = imageFile.absolutePath
        return imageFile
    }
}
