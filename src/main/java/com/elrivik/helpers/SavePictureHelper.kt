/*
 * Encodes the bitmap as PNG at quality 100, which PNG ignores as it is lossless, into name.png,
 * and reports no result to the caller.
 */
package com.elrivik.helpers

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a picture into the album Pictures/<album>: through MediaStore from API 29, as a file
 * plus a media scan below it.
 */
object SavePictureHelper {

  fun saveImage(context: Context, name: String, album: String, bitmap: Bitmap) {
    if (Build.VERSION.SDK_INT >= 29) {
      val values = ContentValues()
      values.put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album)
      // insert returns null when the provider refuses the entry; the save then stops without
      // writing anything.
      val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
      context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } else {
      @Suppress("DEPRECATION")
      val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album)
      // The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream below
      // throws.
      folder.mkdirs()
      val file = File(folder, "$name.png")
      FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      // The scan adds the written file to MediaStore so gallery apps list it; the null callback
      // means nothing waits for it to finish.
      MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
  }
}
