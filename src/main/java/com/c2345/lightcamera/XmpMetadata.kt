/*
 * Reads and rewrites XMP photo metadata for motion photos. merge parses the existing packet, or a
 * minimal empty one, and has clean strip every motion-namespace attribute and element. It then
 * copies each rdf:Description from the motion packet into the first rdf:RDF and serializes the
 * result. motionLength reads the video length from a container Item marked MotionPhoto, or else
 * from a Description with MicroVideo set to 1. Both go through parse, which rejects any text
 * containing DOCTYPE or ENTITY.
 */
package com.c2345.lightcamera

import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource

object XmpMetadata {
    private const val RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"
    private val motionNamespaces = setOf(
        "http://ns.google.com/photos/1.0/camera/",
        "http://ns.google.com/photos/1.0/container/",
        "http://ns.google.com/photos/1.0/container/item/"
    )

    /**
     * Namespace awareness is required because every lookup here uses the NS methods, which would
     * match nothing otherwise; the resolver turns any external reference into empty input.
     */
    private fun parse(xml: String): Document {
        // Documents with DTD or entity declarations are rejected outright
        require(!xml.contains("<!DOCTYPE", ignoreCase = true) && !xml.contains("<!ENTITY", ignoreCase = true)) {
            "不支持带外部声明的照片元数据"
        }
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
        }
        return factory.newDocumentBuilder().apply {
            setEntityResolver(EntityResolver { _, _ -> InputSource(StringReader("")) })
        }.parse(InputSource(StringReader(xml)))
    }

    fun merge(existing: String?, motion: String? = null): String {
        val xmp = existing ?: "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">" +
            "<rdf:RDF xmlns:rdf=\"$RDF\"/></x:xmpmeta>"
        val document = parse(xmp)
        // Cleaning before importing means that old motion markers are dropped while the newly
        // imported descriptions survive; with a null motion the result is simply the cleaned
        // packet.
        clean(document)
        if (motion != null) {
            // Only the first rdf:RDF receives the imported descriptions.
            val rdf = document.getElementsByTagNameNS(RDF, "RDF").item(0)
                ?: throw IllegalArgumentException("照片XMP缺少RDF信息")
            val descriptions = parse(motion).getElementsByTagNameNS(RDF, "Description")
            repeat(descriptions.length) {
                // importNode makes a deep copy owned by this document; appending a node from the
                // other Document directly would throw a DOM wrong-document error.
                rdf.appendChild(document.importNode(descriptions.item(it), true))
            }
        }
        val output = StringWriter()
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        }.transform(DOMSource(document), StreamResult(output))
        return output.toString()
    }

    // Recursively strips attributes and elements belonging to the motion photo namespaces
    private fun clean(node: Node) {
        val attrs = node.attributes
        if (attrs != null) {
            // The attribute map is live, so walking backwards keeps indices not yet visited valid
            // after a removal.
            for (i in attrs.length - 1 downTo 0) {
                val attr = attrs.item(i)
                if (attr.namespaceURI in motionNamespaces) {
                    attrs.removeNamedItemNS(attr.namespaceURI, attr.localName)
                }
            }
        }
        val children = node.childNodes
        for (i in children.length - 1 downTo 0) {
            val child = children.item(i)
            // Removing an element drops its whole subtree, whatever namespaces its descendants
            // use.
            if (child.namespaceURI in motionNamespaces) {
                node.removeChild(child)
            } else {
                clean(child)
            }
        }
    }

    fun motionLength(xml: String?): Long? {
        if (xml.isNullOrBlank()) return null
        val document = parse(xml)
        val items = document.getElementsByTagNameNS("http://ns.google.com/photos/1.0/container/", "Item")
        repeat(items.length) { index ->
            val item = items.item(index) as Element
            // The first MotionPhoto item decides the result, so a Length of "0" or non-numeric
            // text yields null without checking Descriptions, while "123456" yields 123456.
            if (item.getAttributeNS("http://ns.google.com/photos/1.0/container/item/", "Semantic") == "MotionPhoto") {
                return item.getAttributeNS("http://ns.google.com/photos/1.0/container/item/", "Length")
                    .toLongOrNull()?.takeIf { it > 0 }
            }
        }
        val descriptions = document.getElementsByTagNameNS(RDF, "Description")
        repeat(descriptions.length) { index ->
            val description = descriptions.item(index) as Element
            // The MicroVideoOffset value is returned as the length, under the same rule that it
            // must be positive.
            if (description.getAttributeNS("http://ns.google.com/photos/1.0/camera/", "MicroVideo") == "1") {
                return description.getAttributeNS(
                    "http://ns.google.com/photos/1.0/camera/",
                    "MicroVideoOffset"
                ).toLongOrNull()?.takeIf { it > 0 }
            }
        }
        return null
    }
}
