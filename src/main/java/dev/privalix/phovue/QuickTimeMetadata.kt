/*
 * Reads string metadata from a QuickTime or MP4 file by descending through moov and udta into meta
 * atoms and pairing names from keys with values from ilst. atoms scans sibling headers in a byte
 * range, bytes reads bounded slices, and visit recurses and fills one shared map.
 */
package dev.privalix.phovue

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

object QuickTimeMetadata {
    /**
     * Upper bound on any single read, so a corrupt size cannot force a huge allocation.
     */
    private const val MAX_ATOM_BYTES = 4 * 1024 * 1024

    /**
     * Offsets are absolute in the file, and end is exclusive.
     */
    private data class Atom(val type: String, val payload: Long, val end: Long)

    /**
     * Any exception, including a truncated atom or a failed require, discards everything read so
     * far and yields an empty map.
     */
    fun read(context: Context, uri: Uri): Map<String, String> = runCatching {
        val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return@runCatching emptyMap()
        ParcelFileDescriptor.AutoCloseInputStream(descriptor).channel.use { channel ->
            val metadata = linkedMapOf<String, String>()
            visit(channel, 0L, channel.size(), 0, metadata)
            metadata.toMap()
        }
    }.getOrDefault(emptyMap())

    private fun bytes(channel: FileChannel, position: Long, size: Int): ByteArray {
        require(size in 0..MAX_ATOM_BYTES)
        val buffer = ByteBuffer.allocate(size)
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, position + buffer.position())
            // A zero or negative read means the file ended before the slice was filled.
            if (read <= 0) error("Truncated metadata atom")
        }
        return buffer.array()
    }

    private fun atoms(channel: FileChannel, start: Long, end: Long): List<Atom> {
        val result = mutableListOf<Atom>()
        var position = start
        // Stops after 10,000 atoms to bound the work on a file with many tiny atoms.
        while (position + 8 <= end && result.size < 10_000) {
            val header = ByteBuffer.wrap(bytes(channel, position, 8)).order(ByteOrder.BIG_ENDIAN)
            // Masked so the 32-bit size is read as unsigned.
            var size = header.int.toLong() and 0xffff_ffffL
            val type = String(bytes(channel, position + 4, 4), Charsets.ISO_8859_1)
            var headerSize = 8L
            // A size of 1 means a 64-bit extended size follows the type.
            if (size == 1L) {
                if (position + 16 > end) return result
                size = ByteBuffer.wrap(bytes(channel, position + 8, 8)).long
                headerSize = 16L
            }
            // A size of 0 means the atom extends to the end of the enclosing range.
            if (size == 0L) size = end - position
            // A size smaller than its header or reaching past the range ends the scan, keeping the
            // atoms found before it.
            if (size < headerSize || size > end - position) break
            result.add(Atom(type, position + headerSize, position + size))
            position += size
        }
        return result
    }

    private fun visit(channel: FileChannel, start: Long, end: Long, depth: Int, result: MutableMap<String, String>) {
        // Limits recursion depth for deeply nested atoms.
        if (depth > 8) return
        atoms(channel, start, end).forEach { atom ->
            when (atom.type) {
                "moov", "udta" -> visit(channel, atom.payload, atom.end, depth + 1, result)
                "meta" -> {
                    // An ISO meta atom starts with a zero version and flags, which are skipped; a
                    // QuickTime meta atom starts with its first child's nonzero size.
                    val flagged = atom.end - atom.payload >= 4 && ByteBuffer.wrap(bytes(channel, atom.payload, 4)).int == 0
                    val children = atoms(channel, atom.payload + if (flagged) 4 else 0, atom.end)
                    val keys = children.firstOrNull { it.type == "keys" } ?: return@forEach
                    // Needs at least the 8 bytes read next: version and flags, then the entry
                    // count.
                    if (keys.end - keys.payload !in 8..MAX_ATOM_BYTES.toLong()) return@forEach
                    val keyBuffer = ByteBuffer.wrap(bytes(channel, keys.payload, (keys.end - keys.payload).toInt()))
                        .order(ByteOrder.BIG_ENDIAN)
                    keyBuffer.int
                    val count = keyBuffer.int.coerceIn(0, 1_000)
                    val names = mutableMapOf<Int, String>()
                    // Each entry is a 4-byte size that counts itself, a 4-byte namespace that is
                    // skipped, then the name, so a size of 20 gives a 12-byte name.
                    for (index in 1..count) {
                        if (keyBuffer.remaining() < 8) break
                        val keySize = keyBuffer.int
                        keyBuffer.int
                        if (keySize < 8 || keySize - 8 > keyBuffer.remaining()) break
                        val raw = ByteArray(keySize - 8)
                        keyBuffer.get(raw)
                        names[index] = String(raw)
                    }
                    val list = children.firstOrNull { it.type == "ilst" } ?: return@forEach
                    // Each item's type holds the 1-based index of its key.
                    atoms(channel, list.payload, list.end).forEach { item ->
                        val field = item.type.toByteArray(Charsets.ISO_8859_1)
                        // The four type bytes are read as a big-endian index, so 00 00 00 02 maps
                        // to the second key.
                        val key = names[ByteBuffer.wrap(field).int] ?: return@forEach
                        val data = atoms(channel, item.payload, item.end).firstOrNull { it.type == "data" } ?: return@forEach
                        // The first 8 bytes of the data payload are skipped, and only values of 1
                        // to 65,536 bytes are kept.
                        val valueSize = data.end - data.payload - 8
                        if (valueSize !in 1..65_536) return@forEach
                        // A later item with the same key replaces the earlier value.
                        result[key] = String(bytes(channel, data.payload + 8, valueSize.toInt()))
                            .trimEnd('\u0000')
                    }
                }
            }
        }
    }
}
