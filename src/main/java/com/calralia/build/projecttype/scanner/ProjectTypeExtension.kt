/*
 * Holds a subproject's type as a Gradle property, which stays unset, so get() fails, until
 * something sets it.
 */
package com.calralia.build.projecttype.scanner

import com.calralia.build.ProjectType
import org.gradle.api.Project
import org.gradle.api.provider.Property

open class ProjectTypeExtension(project: Project) {
    val type: Property<ProjectType> = project.objects.property(ProjectType::class.java)
}
