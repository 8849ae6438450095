/*
 * A Gradle plugin that classifies each subproject of the project it is applied to, reads the OSGi
 * manifests of bundle projects and collects jars from target-platform projects into a shared
 * ModuleDatabase. It then wires compile, test and runtime dependencies for bundles from that
 * database and from Eclipse .classpath files, and for CLT projects from .classpath files alone.
 * The apply method runs these phases in a fixed order, and each phase starts one coroutine per
 * project and awaits all of them before the next phase begins. The moduleDatabase field is the
 * state all phases share, and ProjectWithType and ProjectWithManifest carry a project with its
 * classification or parsed manifest from one phase to the next.
 */
package com.calralia.osgi

import com.calralia.build.ProjectType
import com.calralia.build.pdejava.PDEJavaPlugin
import com.calralia.build.projecttype.scanner.ProjectTypeExtension
import com.calralia.build.projecttype.scanner.ProjectTypeScannerPlugin
import com.calralia.osgi.data.Classpath
import com.calralia.osgi.data.ModuleDatabase
import com.calralia.osgi.data.OSGIManifest
import java.io.File
import java.io.IOException
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.awaitAll
import kotlinx.coroutines.experimental.runBlocking
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginConvention

class OsgiPlugin : Plugin<Project> {
    /**
     * Shared by every coroutine of every phase; it is assigned in apply, so calling a register or
     * resolve method before apply throws UninitializedPropertyAccessException.
     */
    private lateinit var moduleDatabase: ModuleDatabase


    override fun apply(project: Project) {
        val log = project.logger

        // A new database is created on each apply, so modules found by an earlier apply are not
        // kept.
        moduleDatabase = ModuleDatabase(log)

        log.info("OSGi-Plugin: Found OSGi-Root-Project: ${project.rootProject.name}")


        // runBlocking holds the configuring thread until every phase is done. The order matters:
        // registerOSGiModules and addTargetPlatforms must be fully awaited before
        // resolveDependencies reads getModuleDependencies, or a bundle could miss a sibling's
        // entries.
        runBlocking {
            // Determine project types
            val projectsWithTypes = determineProjectTypes(project).awaitAll()

            // Locate osgi modules
            val osgiModules = projectsWithTypes.filter { it.type == ProjectType.BUNDLE }.map { it.project }

            // Locate target platforms
            val targetPlatforms =
                projectsWithTypes.filter { it.type == ProjectType.TARGET_PLATFORM }.map { it.project }

            // Locate clt
            val cltProjects = projectsWithTypes.filter { it.type == ProjectType.CLT }.map { it.project }

            // Locate manifests
            val projectsWithManifests = getManifests(osgiModules).awaitAll()

            // Register all found OSGi modules in the database
            registerOSGiModules(projectsWithManifests).awaitAll()

            // Add target platforms as binary dependencies in the database
            addTargetPlatforms(targetPlatforms).awaitAll()

            // Resolve clt dependencies
            resolveCLTDependencies(cltProjects).awaitAll()

            // Resolve dependencies inside modules
            resolveDependencies(projectsWithManifests).awaitAll()
        }
    }

    /**
     * Starts one coroutine per subproject; the root project itself is not classified.
     */
    fun determineProjectTypes(project: Project): List<Deferred<ProjectWithType>> {
        return project.subprojects.map { subproject ->
            return@map async {
                return@async determineProjectType(subproject)
            }
        }
    }

    /**
     * The scanner plugin is applied only when its extension is absent, so it is not applied twice.
     * getByType then throws if the scanner registers no extension, and type.get() fails if the
     * property has no value.
     */
    fun determineProjectType(project: Project): ProjectWithType {
        if (project.extensions.findByType(ProjectTypeExtension::class.java) == null) {
            project.plugins.apply(ProjectTypeScannerPlugin::class.java)
        }
        val projectTypeExtension = project.extensions.getByType(ProjectTypeExtension::class.java)
        when (projectTypeExtension.type.get()) {
            ProjectType.BUNDLE -> {
                return ProjectWithType(project, ProjectType.BUNDLE)
            }
            ProjectType.TARGET_PLATFORM -> {
                return ProjectWithType(project, ProjectType.TARGET_PLATFORM)
            }
            ProjectType.CLT -> {
                return ProjectWithType(project, ProjectType.CLT)
            }
            else -> {
                // Any other type becomes UNKNOWN, which none of apply's filters select, so such
                // projects are ignored.
                return ProjectWithType(project, ProjectType.UNKNOWN)
            }
        }
    }

    /**
     * This function returns all manifests concurrently
     */
    fun getManifests(projects: List<Project>): List<Deferred<ProjectWithManifest>> {
        // A GradleException thrown by getManifest inside a coroutine surfaces when apply calls
        // awaitAll, which fails the build.
        return projects.map { subproject ->
            return@map async {
                return@async ProjectWithManifest(subproject, getManifest(subproject))
            }
        }
    }

    /**
     * The manifest is looked up at a fixed path under the project directory. A missing file, a
     * directory at that path or an unreadable file fails the build, and an IOException while
     * parsing is rethrown with its cause.
     */
    fun getManifest(project: Project): OSGIManifest {
        val manifestFile = File(project.projectDir, "META-INF/MANIFEST.MF")
        if (!manifestFile.isFile || !manifestFile.canRead()) {
            throw GradleException("Could not read MANIFEST.MF for subProject: ${project.name}")
        } else {
            try {
                return OSGIManifest(manifestFile)
            } catch (e: IOException) {
                throw GradleException("Could not read MANIFEST.MF for subProject: ${project.name} because: ${e.message}", e)
            }
        }
    }

    fun registerOSGiModules(projectsWithManifests: List<ProjectWithManifest>): List<Deferred<Unit>> {
        return projectsWithManifests.map { async { registerOSGiModule(it) } }
    }

    /**
     * The project name is the key under which the manifest is stored, and resolveDependencies
     * later uses the same name to look up this module's dependencies.
     */
    fun registerOSGiModule(projectWithManifest: ProjectWithManifest) {
        projectWithManifest.project.logger.info("OSGi-Plugin: Found OSGi-Module: ${projectWithManifest.project.name}")
        projectWithManifest.project.plugins.apply(PDEJavaPlugin::class.java)
        val presentationName = projectWithManifest.project.name
        moduleDatabase.addModule(presentationName, projectWithManifest.manifest)
    }

    private fun resolveDependencies(projectsWithManifests: List<ProjectWithManifest>): List<Deferred<Unit>> {
        return projectsWithManifests.map { projectWithManifest ->
            return@map async {
                return@async resolveDependencies(projectWithManifest)
            }
        }
    }

    /**
     * Combines project and binary dependencies from the module database with those from an
     * optional .classpath file. It also adds Bundle-ClassPath jars to the main compile and runtime
     * configurations.
     */
    private fun resolveDependencies(projectWithManifest: ProjectWithManifest) {
        val presentationName = projectWithManifest.project.name

        val myDependencies = moduleDatabase.getModuleDependencies(presentationName)

        // Get classpath
        val classpath = getClasspath(projectWithManifest.project)

        // Get java plugin
        val javaConvention = projectWithManifest.project.convention.getPlugin(JavaPluginConvention::class.java)

        // Adds projectDir/test and projectDir/sim to the test source set's existing Java dirs,
        // because Gradle resolves relative files against the project directory.
        setJavaSource(javaConvention, "test", arrayOf("test", "sim"))

        // Get source sets
        val mainSourceSet = javaConvention.sourceSets.getByName("main")
        val testSourceSet = javaConvention.sourceSets.getByName("test")

        // Get application and test configurations
        val compileConfiguration = projectWithManifest.project.configurations.getByName(mainSourceSet.implementationConfigurationName)
        // With the Java plugin these are normally "implementation" and "testImplementation".
        val testCompileConfiguration = projectWithManifest.project.configurations.getByName(testSourceSet.implementationConfigurationName)

        // Get the dependencies of the class path file
        val classpathProjectDependencies = classpath?.projectDependencies

        // Get the dependencies of the manifest file
        val moduleDatabaseProjectDependencies = myDependencies.projects

        // Union them together
        val projectDependencies = classpathProjectDependencies?.let { moduleDatabaseProjectDependencies union it } ?: moduleDatabaseProjectDependencies

        // Iterate the dependencies to add build source dependencies
        for (dependencyPath in projectDependencies) {
            // project(path) throws if no project has that path, so every dependency path must name
            // a real project.
            val depProject = projectWithManifest.project.rootProject.project(dependencyPath)
            compileConfiguration.dependencies.add(projectWithManifest.project.dependencies.create(depProject))

            //Access internal test classes
            val convention = depProject.convention.getPlugin(JavaPluginConvention::class.java)
            val parentTestSourceSet = convention.sourceSets.getByName("test")
            val testOut = parentTestSourceSet.output
            // Only the test output of the dependency is added, and only to this project's test
            // configuration, so main code cannot see another module's test classes. The dependency
            // project must have a Java convention with a "test" source set.
            testCompileConfiguration.dependencies.add(projectWithManifest.project.dependencies.create(testOut))
        }

        // Get the dependencies of the class path file
        val classpathBinaryArtifactPaths = classpath?.libs

        // Read the files to make them absolute paths
        val classpathBinaryArtifacts: List<File>? = classpathBinaryArtifactPaths?.map { path ->
            return@map if (path.startsWith("/")) {
                File(projectWithManifest.project.rootProject.projectDir, path)
            } else {
                File(path)
            }
        }


        // Add also binary module dependencies from the module database
        val moduleDatabaseBinaryArtifacts = myDependencies.binaries

        // Union them together
        val binaryArtifacts = classpathBinaryArtifacts?.let { moduleDatabaseBinaryArtifacts union it } ?: moduleDatabaseBinaryArtifacts

        // Add files to application configurations
        val binaryArtifactsFileCollection = projectWithManifest.project.files(binaryArtifacts)

        val binaryArtifactsDependency = projectWithManifest.project.dependencies.create(binaryArtifactsFileCollection)


        compileConfiguration.dependencies.add(binaryArtifactsDependency)
        // Add library jars to class path

        val localLibsPath = projectWithManifest.manifest.getListEntry("Bundle-ClassPath").filter { it != "." }

        val localLibsFileCollection = projectWithManifest.project.files(localLibsPath)
        val localLibsDependency = projectWithManifest.project.dependencies.create(localLibsFileCollection)

        compileConfiguration.dependencies.add(localLibsDependency)
        // Needs a configuration named "runtime" to exist, or adding the dependency throws.
        projectWithManifest.project.dependencies.add("runtime", localLibsFileCollection)
    }

    /**
     * CLT projects have no manifest and are not in the module database, so only their .classpath
     * is used.
     */
    fun resolveCLTDependencies(projects: List<Project>): List<Deferred<Unit>> {
        return projects.map { subproject ->
            return@map async {
                return@async resolveDependencies(subproject)
            }
        }
    }

    /**
     * Unlike the bundle path, nothing is added to test configurations and no Bundle-ClassPath jars
     * are read.
     */
    private fun resolveDependencies(project: Project) {

        // Apply PDE plugin to be compatible with interdependencies
        project.plugins.apply(PDEJavaPlugin::class.java)

        // Get classpath
        val classpath = getClasspath(project)


        // Get java plugin
        val javaConvention = project.convention.getPlugin(JavaPluginConvention::class.java)

        // Get source sets
        val mainSourceSet = javaConvention.sourceSets.getByName("main")

        // Get main compile configuration
        val compileConfiguration = project.configurations.getByName(mainSourceSet.implementationConfigurationName)

        // Get the dependencies of the class path file
        val projectDependencies = classpath?.projectDependencies

        // Iterate the dependencies to add build source dependencies
        if (projectDependencies != null) {
            for (dependencyPath in projectDependencies) {
                val depProject = project.rootProject.project(dependencyPath)
                compileConfiguration.dependencies.add(project.dependencies.create(depProject))
            }
        }

        // Get the dependencies of the class path file
        val binaryArtifactPaths = classpath?.libs

        // Read the files to make them absolute paths
        val binaryArtifacts: List<File>? = binaryArtifactPaths?.map { path ->
            return@map if (path.startsWith("/")) {
                File(project.rootProject.projectDir, path)
            } else {
                File(path)
            }
        }

        // Add files to application configurations
        val binaryArtifactsFileCollection = project.files(binaryArtifacts)

        val binaryArtifactsDependency = project.dependencies.create(binaryArtifactsFileCollection)

        compileConfiguration.dependencies.add(binaryArtifactsDependency)
    }

    /**
     * Determines and reads the classpath file for a project if there is such a file
     */
    private fun getClasspath(project: Project): Classpath? {
        // A null result means the project contributes nothing from .classpath; both resolvers then
        // fall back to other sources.
        val classpathFile = File(project.projectDir, ".classpath")
        return if (classpathFile.exists() && classpathFile.isFile) {
            Classpath(classpathFile)
        } else {
            null
        }
    }

    fun addTargetPlatforms(projects: List<Project>): List<Deferred<Unit>> {
        return projects.map { subproject ->
            return@map async {
                return@async addTargetPlatform(subproject)
            }
        }
    }

    /**
     * Publishes every entry of the jars directory as an "archives" artifact and registers the same
     * files as binary modules in the database. listFiles returns null when the directory is
     * missing, which is treated as an empty list.
     */
    fun addTargetPlatform(project: Project) {
        project.logger.info("OSGi-Plugin: Found target platform: ${project.name}")
        val jarsDir = File(project.projectDir, "jars")
        val jars = jarsDir.listFiles() ?: arrayOf()
        // maybeCreate reuses an existing "archives" configuration instead of failing when one is
        // already defined.
        project.configurations.maybeCreate("archives")
        for (jar in jars) {
            project.artifacts.add("archives", jar)
        }
        moduleDatabase.addBinaryModules(*jars)
    }

    /**
     * Adds the given paths to the named source set without removing its existing directories;
     * duplicate paths collapse in the set.
     */
    private fun setJavaSource(javaConvention: JavaPluginConvention, sourceSetName: String, srcPaths: Array<String>) {
        val sourceSet = javaConvention.sourceSets.getByName(sourceSetName)
        val sourceDir = HashSet<File>()
        for (path in srcPaths) {
            sourceDir.add(File(path))
        }
        sourceSet.java.srcDir(sourceDir)
    }

    data class ProjectWithType(val project: Project, val type: ProjectType)

    data class ProjectWithManifest(val project: Project, val manifest: OSGIManifest)
}
