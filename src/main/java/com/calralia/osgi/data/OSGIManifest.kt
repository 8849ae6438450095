package com.calralia.osgi.data

import java.io.File
import java.util.jar.Manifest

/**
 * The OSGi headers of a MANIFEST.MF. A header holds clauses split at the commas outside double
 * quotes, since version ranges hold commas; a clause's name is its part before the first ';'.
 */
class OSGIManifest(manifest: Manifest) {
    // An unreadable file throws IOException.
    constructor(file: File) : this(file.inputStream().use { Manifest(it) })

    private val attributes = manifest.mainAttributes

    val imports = getClauses("Import-Package")
    val exports = getListEntry("Export-Package")
    val requiredBundles = getClauses("Require-Bundle").toMutableList()
    val fragmentHost = getClauses("Fragment-Host")

    fun getListEntry(name: String): List<String> = getClauses(name).map { it.packageName }

    private fun getClauses(name: String): List<RequiredBundle> {
        val value = attributes.getValue(name) ?: return emptyList()
        return value.split(Regex(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")).map { it.trim() }.filter { it.isNotEmpty() }.map { clause ->
            val parts = clause.split(';')
            RequiredBundle(parts[0].trim(), parts.drop(1).any { it.trim() == "resolution:=optional" })
        }
    }
}
