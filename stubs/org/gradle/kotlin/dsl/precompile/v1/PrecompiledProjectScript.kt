// Stand-in for Gradle's Kotlin DSL jar, which no registry serves: the base class of a precompiled
// project script, with the members kx.Publish_gradle calls.
package org.gradle.kotlin.dsl.precompile.v1

import org.gradle.api.Project
import org.gradle.plugin.use.PluginDependenciesSpec

/**
 * Here the id in plugins applies the plugin at once and returns null, not the PluginDependencySpec
 * that Gradle returns for version and apply.
 */
open class PrecompiledProjectScript(private val target: Project) {

	// Applies each plugin that the block names by id to the target
	fun plugins(block: PluginDependenciesSpec.() -> Unit) = PluginDependenciesSpec { target.pluginManager.apply(it); null }.block()

	fun file(path: Any) = target.file(path)
}
