/*
 * Holds one classpathentry element, with each XML attribute kept as a raw string.
 */
package com.calralia.osgi.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import javax.xml.bind.annotation.XmlRootElement

/**
 * Every field is nullable, so a missing attribute becomes null, and attributes not listed here are
 * ignored.
 */
@XmlRootElement(name = "classpathentry")
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClasspathEntry(
        @JacksonXmlProperty(isAttribute = true)
        val exported: String?,
        @JacksonXmlProperty(isAttribute = true)
        val kind: String?,
        @JacksonXmlProperty(isAttribute = true)
        val path: String?,
        @JacksonXmlProperty(isAttribute = true)
        val sourcepath: String?,
        @JacksonXmlProperty(isAttribute = true)
        val combineaccessrules: String?
)
