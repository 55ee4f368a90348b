// Stand-in for Gradle's Kotlin DSL jar, which no registry serves: the members of package
// org.gradle.kotlin.dsl that kx.Publish_gradle calls.
package org.gradle.kotlin.dsl

import org.gradle.api.tasks.TaskContainer

@DslMarker
annotation class GradleDsl

// Configures the container with the block and hands it back
operator fun TaskContainer.invoke(configuration: TaskContainer.() -> Unit): TaskContainer = apply(configuration)
