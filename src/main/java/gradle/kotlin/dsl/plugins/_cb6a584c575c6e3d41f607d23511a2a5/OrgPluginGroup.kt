package gradle.kotlin.dsl.plugins._cb6a584c575c6e3d41f607d23511a2a5

import org.gradle.api.Generated
import org.gradle.plugin.use.PluginDependenciesSpec

/**
 * A group of plugins that can be applied using the
 * [id("org") version "..."][org.gradle.plugin.use.PluginDependenciesSpec.id] syntax.
 */
@Generated
class OrgPluginGroup internal constructor(internal val plugins: PluginDependenciesSpec)
