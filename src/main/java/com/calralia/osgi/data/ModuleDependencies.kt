package com.calralia.osgi.data

import java.io.File

/**
 * The workspace projects and binary files that a module's manifest resolves to.
 */
class ModuleDependencies {
    val projects = LinkedHashSet<String>()
    val binaries = LinkedHashSet<File>()

    fun addProject(projectName: String) {
        projects.add(projectName)
    }

    fun addBinary(file: File) {
        binaries.add(file)
    }
}
