/*
 * Applies the plugin by loading kx.Publish_gradle by name and constructing it, so its initializers
 * run against the target project.
 */
package kx

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.Project

class PublishPlugin: Plugin<Project> {
    override fun apply(target: Project) {
        val precompiledScriptName = "kx.Publish_gradle"
        val precompiledScriptClass = Class.forName(precompiledScriptName)
        val constructor = precompiledScriptClass.getDeclaredConstructor(Project::class.java, Project::class.java)
        try {
            constructor.newInstance(target, target)
        } catch (ex: InvocationTargetException) {
            // Rethrows the constructor's own failure rather than the reflection wrapper.
            throw ex.targetException
        }
    }
}
