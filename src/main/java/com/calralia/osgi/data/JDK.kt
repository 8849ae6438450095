package com.calralia.osgi.data

import java.lang.module.ModuleFinder

/**
 * The packages that the running JDK exports, which a bundle imports without a dependency.
 */
object JDK {
    private val packages: Set<String> = ModuleFinder.ofSystem().findAll()
            .flatMap { module -> module.descriptor().exports().filter { !it.isQualified }.map { it.source() } }.toSet()

    fun exports(packageName: String) = packageName in packages
}
