/*
 * Produces SHA-256 hex fingerprints of a photo or of chosen video frames. read decodes a photo at
 * reduced size through photo, or grabs one video frame per distinct offset, and passes each bitmap
 * to digest. digest hashes the width, the height and the raw ARGB_8888 pixels. Every decoded
 * bitmap is recycled once hashed, and the retriever is released even when a frame fails.
 */
package dev.privalix.phovue

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.max

object MediaFingerprint {

    fun photo(context: Context, media: Media): Bitmap =
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, Uri.parse(media.uri)),
        ) { decoder, info, _ ->
            // Downscale so the longer side is 640 px, keeping the aspect ratio.
            val scale = 640.0 / max(info.size.width, info.size.height)
            // A 4000x3000 image gets scale 0.16 and decodes at 640x480; coerceAtLeast(1) keeps a
            // very thin image from rounding to zero.
            decoder.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1),
            )
            // A software allocator keeps the pixels in ordinary memory, which digest needs to copy
            // them out.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }

    fun digest(bitmap: Bitmap): String {
        // Other configs are copied, so the hashed byte layout is the same whatever the input
        // format.
        val source = if (bitmap.config == Bitmap.Config.ARGB_8888) {
            bitmap
        } else {
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        }
        val pixels = ByteBuffer.allocate(source.byteCount)
        source.copyPixelsToBuffer(pixels)
        val hash = MessageDigest.getInstance("SHA-256")
        // Dimensions are hashed first so equal pixel data with different shapes differs.
        hash.update(ByteBuffer.allocate(8).putInt(source.width).putInt(source.height).array())
        hash.update(pixels.array())
        // Only the temporary copy is recycled here; the caller still owns the original.
        if (source !== bitmap) source.recycle()
        return hash.digest().joinToString("") { "%02x".format(it) }
    }

    fun read(context: Context, media: Media, starts: List<Long>): Map<Long, String> {
        // A photo ignores starts and returns one entry keyed 0.
        if (!media.video) {
            val bitmap = photo(context, media)
            return try { mapOf(0L to digest(bitmap)) } finally { bitmap.recycle() }
        }
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.parse(media.uri))
            // Duplicate offsets are dropped, so the map has one entry per distinct offset; a frame
            // that cannot be decoded aborts the whole read.
            starts.distinct().associateWith { offset ->
                // Offsets are in milliseconds; the retriever expects microseconds.
                val frame = retriever.getScaledFrameAtTime(
                    offset * 1_000,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    640,
                    640,
                ) ?: throw IllegalArgumentException("Unable to decode fingerprint frame")
                try { digest(frame) } finally { frame.recycle() }
            }
        } finally {
            retriever.release()
        }
    }
}
