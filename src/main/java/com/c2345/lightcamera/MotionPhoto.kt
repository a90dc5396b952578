/*
 * Builds a motion photo file from a JPEG cover and an MP4. The code first scans the cover's header
 * segments for an existing Adobe XMP packet. It merges that packet with the MicroVideo metadata
 * from metadata(). write() then emits, in order: SOI, one new APP1 segment, the original header
 * segments minus any XMP ones, the scan data through the first EOI, and the video bytes unchanged.
 * Because the video sits at the very end, its byte length also serves as its offset counted back
 * from the end of the file.
 */
package com.c2345.lightcamera

import java.io.File

/**
 * Google Motion Photo（MicroVideo）容器组装：把 JPEG 与紧随其后的 MP4
 * 合并成一个动态照片容器——
 * 在 JPEG 的 SOI 之后插入 APP1(XMP)，声明 MicroVideo 偏移（视频长度）+ 主图/视频两条目。
 */
object MotionPhoto {

    /**
     * Standard XMP APP1 signature, including the trailing NUL byte that separates it from the XML
     * packet.
     */
    private const val XMP_HEADER = "http://ns.adobe.com/xap/1.0/\u0000"
    private const val METADATA_TEMPLATE = (
        "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">" +
            "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
            "<rdf:Description " +
            "xmlns:Camera=\"http://ns.google.com/photos/1.0/camera/\" " +
            "xmlns:Container=\"http://ns.google.com/photos/1.0/container/\" " +
            "xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\" " +
            "Camera:MotionPhoto=\"1\" Camera:MotionPhotoVersion=\"1\" " +
            "Camera:MotionPhotoPresentationTimestampUs=\"%s\" " +
            "Camera:MicroVideo=\"1\" Camera:MicroVideoVersion=\"1\" " +
            "Camera:MicroVideoOffset=\"%s\" " +
            "Camera:MicroVideoPresentationTimestampUs=\"%s\">" +
            "<Container:Directory><rdf:Seq>" +
            "<rdf:li rdf:parseType=\"Resource\"><Container:Item " +
            "Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\" Item:Padding=\"0\"/></rdf:li>" +
            "<rdf:li rdf:parseType=\"Resource\"><Container:Item " +
            "Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" " +
            "Item:Length=\"%s\" Item:Padding=\"0\"/></rdf:li>" +
            "</rdf:Seq></Container:Directory>" +
            "</rdf:Description></rdf:RDF></x:xmpmeta>"
        )

    /** APP1(XMP) 段内容：Adobe XMP 头 + MicroVideo 元数据（视频长度 = 从视频起点到文件尾）。 */
    fun metadata(videoLength: Long, presentationUs: Long = -1L): ByteArray {
        // A zero-length video or a timestamp below -1 throws IllegalArgumentException.
        require(videoLength > 0 && presentationUs >= -1L)
        // Arguments fill the four placeholders in order: timestamp, offset, timestamp, item
        // length. Offset and length are both the video size, so a 5000-byte clip yields 5000 in
        // both places, and the default -1 is written as is.
        val text = METADATA_TEMPLATE.format(
            presentationUs, videoLength, presentationUs, videoLength,
        )
        return XMP_HEADER.toByteArray(Charsets.US_ASCII) + text.toByteArray(Charsets.UTF_8)
    }

    /**
     * 把 jpeg 与 video 合并写入 target：
     * 主图在 SOI 之后插入合并后的 APP1(XMP)，并去掉旧 XMP 段。video 原样追加在主图之后。
     */
    fun write(jpeg: File, video: File, target: File) {
        require(jpeg.isFile && video.length() > 0)
        val jpg = jpeg.readBytes()
        // Only covers that start with the FF D8 start-of-image marker are accepted.
        require(jpg.size > 4 && jpg[0] == 0xFF.toByte() && jpg[1] == 0xD8.toByte()) { "动态照片需要JPEG封面" }

        // 找到已有 XMP(如果有)合并一份，再插入我们的 MicroVideo 段。
        var existingXmp: String? = null
        // 已有 XMP 用 Adobe 头标识；写出时跳过旧段，只保留合并后的一份。
        var pos = 2 // 跳过 SOI
        // Walks marker segments until start-of-scan (DA) or end-of-image (D9), or until a byte
        // other than FF appears where a marker should be.
        while (pos + 4 < jpg.size && jpg[pos] == 0xFF.toByte()) {
            val marker = jpg[pos + 1].toInt() and 0xFF
            if (marker == 0xD9 || marker == 0xDA) break
            // The big-endian length counts its own two bytes but not the marker, e.g. bytes 01 2C
            // give 300, so the next segment starts 302 bytes later.
            val len = ((jpg[pos + 2].toInt() and 0xFF) shl 8) or (jpg[pos + 3].toInt() and 0xFF)
            require(len >= 2 && pos + 2 + len <= jpg.size) { "JPEG结构异常" }
            if (marker == 0xE1 && len >= XMP_HEADER.length + 2 &&
                jpg.copyOfRange(pos + 4, pos + 4 + XMP_HEADER.length).contentEquals(XMP_HEADER.toByteArray(Charsets.US_ASCII))) {
                // If several XMP segments exist, the last one scanned is the one kept for merging.
                existingXmp = String(jpg.copyOfRange(pos + 4 + XMP_HEADER.length, pos + 2 + len), Charsets.UTF_8)
            }
            pos += 2 + len
        }

        // Strips the signature prefix so only the XML text is passed to XmpMetadata.merge.
        val motionXmp = String(
            metadata(video.length()).let { it.drop(XMP_HEADER.length).toByteArray() },
            Charsets.UTF_8,
        )
        val merged = XmpMetadata.merge(existingXmp, motionXmp).toByteArray(Charsets.UTF_8)

        val app1Body = XMP_HEADER.toByteArray(Charsets.US_ASCII) + merged
        // 段长度字段只有 16 位
        require(app1Body.size + 2 < 0x10000)

        target.outputStream().use { out ->
            // SOI
            out.write(jpg, 0, 2)
            // 新 APP1(XMP)
            out.write(0xFF)
            out.write(0xE1)
            // The length is the body plus the two length bytes, high byte first: a 1000-byte body
            // writes 03 EA.
            out.write((app1Body.size + 2) shr 8)
            out.write((app1Body.size + 2) and 0xFF)
            out.write(app1Body)
            // 拷贝旧 JPEG 身体（去掉旧 XMP 段，避免重复元数据）
            pos = 2
            while (pos + 4 < jpg.size && jpg[pos] == 0xFF.toByte()) {
                val marker = jpg[pos + 1].toInt() and 0xFF
                if (marker == 0xD9 || marker == 0xDA) break
                val len = ((jpg[pos + 2].toInt() and 0xFF) shl 8) or (jpg[pos + 3].toInt() and 0xFF)
                require(len >= 2 && pos + 2 + len <= jpg.size) { "JPEG结构异常" }
                // Matching is by namespace prefix without the NUL, so any APP1 whose payload
                // starts with that text is left out of the copy.
                val isXmp = marker == 0xE1 && String(
                    jpg.copyOfRange(pos + 4, minOf(pos + 40, jpg.size)),
                    Charsets.US_ASCII,
                ).startsWith("http://ns.adobe.com/xap/1.0/")
                if (!isXmp) out.write(jpg, pos, 2 + len)
                pos += 2 + len
            }
            val sos = pos
            var cut = sos
            // Searches forward from the scan start for the first FF D9 pair; bytes after that EOI
            // in the cover are not copied.
            while (cut + 1 < jpg.size && !(jpg[cut] == 0xFF.toByte() && jpg[cut + 1] == 0xD9.toByte())) cut++
            require(cut + 1 < jpg.size) { "JPEG数据不完整" }
            // Copies the scan data including both EOI bytes, so the video begins immediately after
            // the image ends.
            out.write(jpg, sos, (cut + 2) - sos)
            // MP4 原样追加
            video.inputStream().use { it.copyTo(out) }
        }
    }
}
