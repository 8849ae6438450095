/*
 * Tests the workspace plugin end to end against a temporary folder. Each test writes manifests,
 * .classpath files and jars, builds a root project with one child per named folder, applies
 * OsgiPlugin to the root and checks the resulting types, dependencies and source sets. The bundle
 * helper gives each manifest a Bundle-SymbolicName equal to its folder name. Expected failures are
 * matched by message prefix anywhere on the exception's cause chain, and then the folder is
 * emptied so that a later workspace in the same test starts fresh.
 */
package com.calralia.osgi

import com.calralia.build.ProjectType
import com.calralia.build.projecttype.scanner.ProjectTypeExtension
import com.calralia.osgi.data.OSGIManifest
import com.calralia.osgi.data.RequiredBundle
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.gradle.api.Project
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OsgiPluginTest {
    /**
     * JUnit only sees the rule if the annotation sits on the getter of the Kotlin property.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy because the temporary folder exists only once the rule has run before each test.
     */
    private val dir by lazy { folder.root }

    @Test
    fun sortsTheWorkspaceByWhatEachFolderHolds() {
        bundle("b", "")
        File(dir, "tp/jars").mkdirs()
        classpath("c", "src" to "src")
        // "plain" holds no files, but workspace still creates its folder.
        val root = workspace("b", "tp", "c", "plain")

        val types = root.subprojects.associate { it.name to it.extensions.getByType(ProjectTypeExtension::class.java).type.get() }
        assertEquals(mapOf("b" to ProjectType.BUNDLE, "tp" to ProjectType.TARGET_PLATFORM, "c" to ProjectType.CLT, "plain" to ProjectType.UNKNOWN), types)
        assertTrue(root.project("b").plugins.hasPlugin(JavaPlugin::class.java))
        assertFalse(root.project("plain").plugins.hasPlugin(JavaPlugin::class.java))
    }

    @Test
    fun targetPlatformJarsArePublishedAndResolveImports() {
        val ext = jar("tp/jars/ext.jar", "Bundle-SymbolicName: ext;singleton:=true\nExport-Package: ext.api,ext.util")
        // Neither plain jar has a symbolic name: they are no duplicates of each other and export nothing.
        val plain = jar("tp/jars/plain.jar", null)
        val unnamed = jar("tp/jars/unnamed.jar", "Export-Package: other")
        // The quoted version range holds a comma that must not split the clause.
        bundle("b", "Import-Package: ext.util;version=\"[1.0,2.0)\",other;resolution:=optional")
        val root = workspace("tp", "b")

        assertEquals(setOf(ext, plain, unnamed), root.project("tp").configurations.getByName("archives").allArtifacts.files.files)
        assertEquals(setOf(ext), files(root.project("b"), "implementation"))
    }

    @Test
    fun bundleDependenciesComeFromManifestAndClasspath() {
        for (name in listOf("req", "host", "exp", "other")) bundle(name, if (name == "exp") "Export-Package: exp.api" else "")
        bundle("b", "Require-Bundle: req;bundle-version=\"[1.0,2.0)\"\nFragment-Host: host\nImport-Package: exp.api\nBundle-ClassPath: .,lib/inner.jar")
        // The /shared/x.jar entry resolves against the workspace root, while local.jar and
        // Bundle-ClassPath's lib/inner.jar resolve against b's folder. Only inner.jar also goes to
        // runtime, and "." adds no file.
        classpath("b", "src" to "src", "src" to "/other", "lib" to "/shared/x.jar", "lib" to "local.jar", "output" to "bin")
        val root = workspace("req", "host", "exp", "other", "b")
        val b = root.project("b")

        assertEquals(setOf("req", "host", "exp", "other"), projects(b, "implementation"))
        assertEquals(setOf(File(dir, "shared/x.jar"), File(dir, "b/local.jar"), File(dir, "b/lib/inner.jar")), files(b, "implementation"))
        assertEquals(setOf(File(dir, "b/lib/inner.jar")), files(b, "runtime"))
        val main = sourceSet(b, "main")
        assertEquals(setOf(File(dir, "b/src")), main.java.srcDirs)
        assertEquals(File(dir, "b/bin"), main.java.outputDir)
    }

    @Test
    fun bundleTestsSeeTestAndSimFoldersAndTheDependenciesTestOutput() {
        bundle("dep", "")
        bundle("b", "Require-Bundle: dep")
        val root = workspace("dep", "b")
        val b = root.project("b")

        assertTrue(sourceSet(b, "test").java.srcDirs.containsAll(listOf(File(dir, "b/test"), File(dir, "b/sim"))))
        assertTrue(files(b, "testImplementation").containsAll(sourceSet(root.project("dep"), "test").output.files))
    }

    @Test
    fun cltProjectsTakeTheirClasspathEntriesOnly() {
        bundle("lib", "")
        classpath("c", "src" to "src", "src" to "/lib", "lib" to "/jars/x.jar")
        val root = workspace("lib", "c")
        val c = root.project("c")

        assertEquals(setOf("lib"), projects(c, "implementation"))
        assertEquals(setOf(File(dir, "jars/x.jar")), files(c, "implementation"))
        assertTrue(c.configurations.getByName("testImplementation").dependencies.isEmpty())
    }

    @Test
    fun resolutionPrefersWorkspaceBundlesAndSkipsWhatNeedsNothing() {
        jar("tp/jars/core.jar", "Bundle-SymbolicName: core\nExport-Package: core")
        bundle("core", "Export-Package: core")
        bundle("x", "Export-Package: own")
        bundle("b", "Require-Bundle: system.bundle,core,absent;resolution:=optional\n" +
                "Import-Package: core,java.util,javax.swing,org.w3c.dom,absent.pkg;resolution:=optional,own\nExport-Package: own")
        val b = workspace("tp", "core", "x", "b").project("b")

        assertEquals(setOf("core"), projects(b, "implementation"))
        assertEquals(emptySet<File>(), files(b, "implementation"))
    }

    @Test
    fun requiredBundlesAndImportsThatNothingProvidesFailTheBuild() {
        bundle("b", "Require-Bundle: absent")
        assertFailure("OSGi-Plugin: Could not find required Bundle: absent for: b in Module-Database", "b")
        // Writing b again works because assertFailure emptied the folder.
        bundle("b", "Import-Package: absent.pkg")
        assertFailure("OSGi-Plugin: Couldn't find required Export: absent.pkg for: b in Module-Database", "b")
    }

    @Test
    fun unreadableManifestsAndDuplicateJarsFailTheBuild() {
        // The line without a colon makes Manifest parsing throw.
        write("b/META-INF/MANIFEST.MF", "Bundle-SymbolicName: b\nnot a header\n")
        assertFailure("Could not read MANIFEST.MF for subProject: b", "b")
        jar("tp/jars/one.jar", "Bundle-SymbolicName: same")
        // The names before ';' match, so the two jars count as the same module despite the
        // singleton directive.
        jar("tp/jars/two.jar", "Bundle-SymbolicName: same;singleton:=true")
        assertFailure("Trying to add duplicate module", "tp")
    }

    @Test
    fun manifestClausesSplitOutsideQuotesAndMayBeOptional() {
        // The line that starts with a space continues the header, which gives
        // "a;bundle-version=\"[1.0,2.0)\",b;resolution:=optional". Splitting outside the quotes
        // yields exactly two clauses.
        val manifest = OSGIManifest(write("MANIFEST.MF", "Require-Bundle: a;bundle-version=\"[1.0,2.0)\",\n b;resolution:=optional\n"))
        assertEquals(listOf(RequiredBundle("a", false), RequiredBundle("b", true)), manifest.requiredBundles)
    }

    private fun workspace(vararg children: String): Project {
        val root = ProjectBuilder.builder().withProjectDir(dir).build()
        for (name in children) {
            ProjectBuilder.builder().withName(name).withParent(root).withProjectDir(File(dir, name).apply { mkdirs() }).build()
        }
        // The plugin is applied only after every child exists, so it can see all of them.
        root.plugins.apply(OsgiPlugin::class.java)
        return root
    }

    private fun assertFailure(message: String, vararg children: String) {
        try {
            workspace(*children)
            // fail throws an AssertionError, which catch (Exception) does not catch, so a build
            // that succeeds still fails the test.
            fail("expected: $message")
        } catch (e: Exception) {
            val messages = generateSequence<Throwable>(e) { it.cause }.map { it.message }.toList()
            assertTrue(messages.toString(), messages.any { it != null && it.startsWith(message) })
        }
        // The next workspace starts empty.
        dir.listFiles().forEach { it.deleteRecursively() }
    }

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * With empty headers the trailing blank line just ends the main section.
     */
    private fun bundle(name: String, headers: String) = write("$name/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: $name\n$headers\n")

    private fun classpath(name: String, vararg entries: Pair<String, String>) =
            write("$name/.classpath", "<classpath>${entries.joinToString("") { "<classpathentry kind=\"${it.first}\" path=\"${it.second}\"/>" }}</classpath>")

    private fun jar(path: String, manifest: String?): File {
        val file = File(dir, path).apply { parentFile.mkdirs() }
        JarOutputStream(file.outputStream()).use { out ->
            out.putNextEntry(JarEntry(if (manifest == null) "readme.txt" else "META-INF/MANIFEST.MF"))
            if (manifest != null) out.write("Manifest-Version: 1.0\n$manifest\n".toByteArray())
        }
        return file
    }

    private fun sourceSet(project: Project, name: String) =
            project.convention.getPlugin(JavaPluginConvention::class.java).sourceSets.getByName(name)

    private fun projects(project: Project, configuration: String) =
            project.configurations.getByName(configuration).dependencies.withType(ProjectDependency::class.java).map { it.dependencyProject.name }.toSet()

    private fun files(project: Project, configuration: String) =
            project.configurations.getByName(configuration).dependencies.withType(FileCollectionDependency::class.java).flatMap { it.files.files }.toSet()
}
