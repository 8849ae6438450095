package com.calralia.osgi.data

import java.io.File

/**
 * A folder of a target platform, known by its META-INF/MANIFEST.MF.
 */
class BinDirModule(dir: File) : AbstractModule(dir, File(dir, "META-INF/MANIFEST.MF").takeIf { it.isFile }?.let { OSGIManifest(it) })
