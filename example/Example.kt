/*
 * Runs the publishing plugin without a Gradle launcher. main builds a ProjectBuilder project for a
 * directory, applies PublishPlugin through Host, and runs the named tasks. Host changes only how
 * the plugin looks tasks up by name. runTasks walks dependencies, actions and finalizers with one
 * done set per call, so a task reached twice runs once.
 */
package kx

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

// Stands in for Gradle's launcher, which no registry serves: `DIR TASK...` applies the plugin to the
// project in DIR and runs the named tasks.
fun main(args: Array<String>) {
	val dir = File(args[0]).absoluteFile
	// Any Exception from applying the plugin or running tasks prints only its message and exits 1;
	// a full run exits 0.
	exitProcess(try {
		runTasks(publishing(dir), *args.drop(1).toTypedArray())
		0
	} catch (ex: Exception) {
		System.err.println(ex.message)
		1
	})
}

// The project in dir with the plugin applied, named as Gradle names a root project, and with its Gradle
// user home outside it, so `git add .` leaves it out
fun publishing(dir: File): Project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
	.withGradleUserHomeDir(createTempDirectory().toFile()).build().also { PublishPlugin().apply(Host(it)) }

// The project as the plugin sees it. The real getTasksByName evaluates every project first, which
// under ProjectBuilder needs a Gradle distribution that is not here, so this takes the tasks as they stand.
class Host(private val project: Project) : Project by project {
	override fun getTasksByName(name: String, recursive: Boolean) =
		(if (recursive) project.allprojects else setOf(project)).mapNotNull { it.tasks.findByName(name) }.toSet()
}

// Runs each task as Gradle does, once: what it depends on, its actions, then its finalizers, each
// after those of its mustRunAfter tasks that are among the same finalizers
fun runTasks(project: Project, vararg names: String) {
	val done = mutableSetOf<Task>()
	fun run(task: Task, finalizers: Set<Task> = setOf()) {
		// Adding the task before recursing runs each task at most once per call and ends the
		// recursion on a dependency cycle.
		if (!done.add(task)) return
		// If a is finalized by b and c, and c mustRunAfter b, then reaching c first runs b ahead
		// of it.
		task.mustRunAfter.getDependencies(task).filter { it in finalizers }.forEach { run(it, finalizers) }
		task.taskDependencies.getDependencies(task).forEach(::run)
		println("> Task ${task.path}")
		task.actions.forEach { it.execute(task) }
		task.finalizedBy.getDependencies(task).let { all -> all.forEach { run(it, all) } }
	}
	names.forEach { run(project.tasks.getByName(it)) }
}
