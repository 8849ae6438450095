package com.calralia.osgi.data

import java.io.File

/**
 * A binary module of a target platform. Two modules with the same Bundle-SymbolicName are the same
 * module; one without a manifest or a symbolic name equals only itself and exports nothing.
 */
abstract class AbstractModule(val file: File, manifest: OSGIManifest?) {
    val symbolicName: String? = manifest?.getListEntry("Bundle-SymbolicName")?.firstOrNull()
    val exportedPackages: List<String> = symbolicName?.let { manifest?.exports } ?: emptyList()

    override fun equals(other: Any?) =
            this === other || (other is AbstractModule && symbolicName != null && symbolicName == other.symbolicName)

    override fun hashCode() = symbolicName?.hashCode() ?: System.identityHashCode(this)
}
