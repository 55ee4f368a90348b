/*
 * Applies the java plugin and registers three kx tasks that commit, version and publish from git.
 * publishSnapshot first runs commit&push, then sets every subproject's version from gitDescribe,
 * and is finalized by all publish tasks and commit&pushMary, which runs after them in a sibling
 * mary checkout.
 */
package kx

import java.io.ByteArrayOutputStream

import kotlin.script.experimental.jvm.runCompiledScript
import kotlin.script.extensions.SamWithReceiverAnnotations

import org.gradle.api.Project
import org.gradle.api.tasks.TaskContainer
import org.gradle.kotlin.dsl.GradleDsl
import org.gradle.kotlin.dsl.invoke
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript

@GradleDsl
@SamWithReceiverAnnotations
open class Publish_gradle(target: Project, val implicitReceiver: Project) : PrecompiledProjectScript(target) {

	init {
		plugins { id("org.gradle.java") }
	}

	// `git describe --tags --long` output with the "g" marker dropped from the hash suffix
	val gitDescribe: String get() {
		val stdout = ByteArrayOutputStream()
		implicitReceiver.rootProject.exec {
			commandLine("git", "describe", "--tags", "--long")
			standardOutput = stdout
		}
		// Example: v1.2-5-gab12 becomes v1.2-5-ab12; the regex matches only a lowercase
		// alphanumeric suffix at the end.
		return stdout.toString().trim().replace("""-g([a-z0-9]+)$""".toRegex(), "-$1")
	}

    val result: TaskContainer = run {
		// Commits everything with the described version, its commit count bumped by one, and pushes
		fun commitPush() {
			implicitReceiver.rootProject.exec {
				commandLine("git", "add", ".")
			}

			// Drops the hash, so with v1.2-5-ab12 version is v1.2-5 and nextVersion is v1.2-6;
			// toInt throws if the count is not numeric.
			val version = gitDescribe.substringBeforeLast('-')

			val commits = version.substringAfterLast('-').toInt()

			val nextVersion = version.substringBeforeLast('-') +'-' + (commits + 1)

			implicitReceiver.rootProject.exec {
				commandLine("git", "commit", "-m", nextVersion)
			}
			implicitReceiver.rootProject.exec {
				commandLine("git", "push")
			}
		}

        implicitReceiver.tasks {
			register("commit&push") {
				group = "kx"
				doLast {
					commitPush()
				}
			}
			register("publishSnapshot") {
				group = "kx"
				doLast {
					implicitReceiver.subprojects {
						// gitDescribe runs again here, after commit&push, so the version reflects
						// the new commit.
						version = gitDescribe
					}
				}
				dependsOn("commit&push")
				finalizedBy(implicitReceiver.getTasksByName("publish", true), "commit&pushMary")

			}
			register("commit&pushMary") {
				group = "kx"
				mustRunAfter(implicitReceiver.getTasksByName("publish", true))
				doLast {
					// Resolves to a directory named mary beside the root project directory.
					val dir = file("${implicitReceiver.rootDir}/../mary")

					implicitReceiver.rootProject.exec {
						workingDir = dir
						commandLine("git", "add", ".")
					}
					// trimMargin strips up to each bar, giving a two-line message: the task's
					// project, then the snapshot version.
					val message = """
                        |${project} :arrow_up:
                        |snapshot $gitDescribe
                    """.trimMargin()

					implicitReceiver.rootProject.exec {
						workingDir = dir
						commandLine("git", "commit", "-m", message)
					}
					implicitReceiver.rootProject.exec {
						workingDir = dir
						commandLine("git", "push")
					}
				}
			}
		}
    }

	companion object {
		@JvmStatic
		fun main(args: Array<String>) {
			runCompiledScript(Publish_gradle::class.java, *args)
		}
	}

}
