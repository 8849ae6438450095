package com.calralia.osgi.data

import java.io.File
import java.util.jar.JarFile

/**
 * A jar of a target platform, known by its manifest.
 */
class JarModule(file: File) : AbstractModule(file, JarFile(file).use { it.manifest }?.let { OSGIManifest(it) })
