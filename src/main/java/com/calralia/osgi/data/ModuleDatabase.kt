/*
 * Registers source modules by name with their manifests, and binary modules built from jar files
 * or directories. It then resolves one source module's required bundles, fragment host and
 * imported packages against both collections, and collects the matches into a ModuleDependencies.
 * Source modules are searched before binaries, so a matching project takes precedence over a
 * binary. All modules must be added before resolution, because lookups only see what is registered
 * at that time.
 */
package com.calralia.osgi.data

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger

class ModuleDatabase(private val logger: Logger) {
    /**
     * Contains all modules which are added to the module database
     */
    private val modules = ConcurrentHashMap<String, OSGIManifest>()
    /**
     * Contains all binaries which are added to the module database
     */
    private val binaries = ConcurrentHashMap.newKeySet<AbstractModule>()

    fun addModule(moduleName: String, manifest: OSGIManifest) {
        // Adding an existing name replaces its earlier manifest.
        modules[moduleName] = manifest
        logger.info("Osgi-Plugin: Added: $moduleName as bundle to the Module-Database")
    }

    fun addBinaryModules(vararg files: File) {
        for (file in files) {
            // A path that is neither a file nor a directory, such as a missing one, throws; files
            // handled earlier in the same call stay added.
            val module = when {
                file.isFile -> JarModule(file)
                file.isDirectory -> BinDirModule(file)
                else -> throw IOException("Don't know how to handle ${file.absolutePath}")
            }
            // add returns false when an equal module is already present, which counts as a
            // duplicate.
            if (!binaries.add(module)) {
                duplicateModule(binaries, module)
            }
        }
        logger.info("OSGi-Plugin: Added binary modules to the Module-Database")
    }

    private fun duplicateModule(modules: Set<AbstractModule>, module: AbstractModule) {
        // Looks up the stored module equal to the new one, so the error can name both paths.
        val other = modules.firstOrNull { it == module }
        throw IOException("Trying to add duplicate module ${module.file.absolutePath}. Other module is ${other?.file?.absolutePath ?: "unknown"}.")
    }

    fun getModuleDependencies(moduleName: String): ModuleDependencies {
        // Throws if moduleName was never added through addModule.
        val myManifest = modules[moduleName]!!
        val myImports = myManifest.imports
        val myDependencies = ModuleDependencies()

        // Required Bundles
        val requiredBundles = myManifest.requiredBundles
        // The fragment host is resolved exactly like a required bundle.
        requiredBundles.addAll(myManifest.fragmentHost)
        for (reqBundle in requiredBundles) {
            // system.bundle is never looked up.
            if(reqBundle.packageName == "system.bundle") continue
            //Look for dependencies in other modules
            val projectName = searchProjectsForBundle(reqBundle)
            if (projectName != null) {
                myDependencies.addProject(projectName)
                continue
            }

            //Look for the bundle in the binaries
            val binary = searchBinariesForBundle(reqBundle)
            if (binary != null) {
                myDependencies.addBinary(binary.file)
                continue
            }
            // An optional bundle that cannot be found is dropped silently; a required one fails
            // the build.
            if (reqBundle.isOptional) continue
            throw GradleException("OSGi-Plugin: Could not find required Bundle: ${reqBundle.packageName} for: $moduleName in Module-Database")
        }

        // Exports and Imports
        for (myImport in myImports) {
            val exports = myManifest.exports
            // A package the module exports itself needs no dependency, so it only triggers a
            // warning.
            if (exports.contains(myImport.packageName)) {
                logger.warn("$moduleName: is importing and exporting the same Package!")
                continue
            }

            //Skip packages provided by the JDK
            if (JDK.exports(myImport.packageName)) continue


            //Case "Normal" export
            val projectName = searchModulesForExport(myImport.packageName)
            if (projectName != null) {
                myDependencies.addProject(projectName)
                continue
            }
            //Search for libraries with this export
            val binary = searchBinariesForExport(myImport.packageName)
            if (binary != null) {
                myDependencies.addBinary(binary.file)
                continue
            }
            // Only throw an exception if the import is not optional
            if(myImport.isOptional) continue
            throw GradleException("OSGi-Plugin: Couldn't find required Export: ${myImport.packageName} for: ${moduleName} in Module-Database ")
        }
        return myDependencies
    }

    private fun searchProjectsForBundle(reqBundle: RequiredBundle): String? {
        // A bundle resolves to a source project only when its name equals a registered module
        // name.
        if (modules.containsKey(reqBundle.packageName)) {
            return reqBundle.packageName
        }
        return null
    }

    private fun searchBinariesForBundle(reqBundle: RequiredBundle): AbstractModule? {
        for (binary in binaries) {
            // Binaries are matched by their symbolic name, not by file name.
            if (binary.symbolicName == reqBundle.packageName) return binary
        }
        return null
    }

    private fun searchBinariesForExport(export: String): AbstractModule? {
        for(binary in binaries) {
            for (currentExport in binary.exportedPackages) {
                if (export == currentExport) return binary
            }
        }
        return null
    }

    private fun searchModulesForExport(export: String): String? {
        for ((currentModule, value) in modules) {
            for (currentExport in value.exports) {
                if (export == currentExport) return currentModule
            }
        }
        return null
    }
}
