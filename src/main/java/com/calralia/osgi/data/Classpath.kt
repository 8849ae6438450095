/*
 * Parses a classpath XML file into its classpathentry elements once, at construction, and exposes
 * filtered views of those entries. Every getter recomputes its result from the same parsed list.
 * Entries of kind "src" are split by their leading slash: relative paths become source
 * directories, and "/"-prefixed paths become names of other projects. Entries of kind "lib" and
 * "output" supply library paths and the output directory.
 */
package com.calralia.osgi.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File
import javax.xml.bind.annotation.XmlRootElement

class Classpath(file: File)  {
    private val mapper = XmlMapper().registerKotlinModule()
    /**
     * The file is read during construction, so a missing or malformed file makes the constructor
     * throw; this relies on mapper being declared above.
     */
    private val classpath  = mapper.readValue<ClasspathObject>(file)
    init {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    @XmlRootElement(name = "classpath")
    @JsonIgnoreProperties(ignoreUnknown = true)
    private data class ClasspathObject (
            @JacksonXmlElementWrapper(useWrapping = false)
            @JsonProperty("classpathentry")
            val entries : List<ClasspathEntry>
    )

    fun getSrc(): Set<File> {
        val srcDirs = HashSet<File>()

        /**
         * A path such as "src/main" is kept here, while "/core" is left for projectDependencies.
         */
        val srcEntries = classpath.entries.filter { it.kind == "src" && !(it.path?.startsWith("/") ?: false)}
        for (it in srcEntries) {
            srcDirs.add(File(it.path))
        }

        return srcDirs
    }
    val projectDependencies: Set<String> get() {
        val projects = HashSet<String>()

        // Every src entry is expected to carry a path, because the non-null assertion throws on
        // one without it.
        val projectEntries = classpath.entries.filter { it.kind == "src" && it.path!!.startsWith("/")}
        for (it in projectEntries) {
            // Turns "/core" into the project name "core".
            projects.add(it.path!!.removePrefix("/"))
        }

        return projects
    }
    val libs: Set<String> get() {
        val libs = HashSet<String>()

        val libEntries = classpath.entries.filter { it.kind == "lib" }
        for (it in libEntries) {
            // Library entries without a path are skipped.
            it.path?.let { path -> libs.add(path) }
        }

        return libs
    }

    fun getOutputDir(): String? {
        // Only the first output entry counts; the result is null when there is none or its path is
        // absent.
        val outputEntry = classpath.entries.firstOrNull{ it.kind == "output" }
        outputEntry?.let { return it.path }
        return null
    }
}
