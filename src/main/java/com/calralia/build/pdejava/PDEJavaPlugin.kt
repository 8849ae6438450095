package com.calralia.build.pdejava

import com.calralia.osgi.data.Classpath
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention

/**
 * Applies the java plugin. Where the project has a .classpath, the main source set takes its
 * source folders and its output folder from it.
 */
class PDEJavaPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.plugins.apply(JavaPlugin::class.java)
        val classpathFile = project.file(".classpath")
        if (!classpathFile.isFile) return
        val classpath = Classpath(classpathFile)
        val mainSourceSet = project.convention.getPlugin(JavaPluginConvention::class.java).sourceSets.getByName("main")
        mainSourceSet.java.setSrcDirs(classpath.getSrc())
        classpath.getOutputDir()?.let { mainSourceSet.java.outputDir = project.file(it) }
    }
}
