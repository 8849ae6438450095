package com.calralia.build.projecttype.scanner

import com.calralia.build.ProjectType
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Adds the ProjectTypeExtension and sets its type from what the project folder holds: a manifest
 * makes a bundle, a jars/ folder a target platform and a .classpath alone a CLT project.
 */
class ProjectTypeScannerPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("projectType", ProjectTypeExtension::class.java, project)
        extension.type.set(when {
            project.file("META-INF/MANIFEST.MF").isFile -> ProjectType.BUNDLE
            project.file("jars").isDirectory -> ProjectType.TARGET_PLATFORM
            project.file(".classpath").isFile -> ProjectType.CLT
            else -> ProjectType.UNKNOWN
        })
    }
}
