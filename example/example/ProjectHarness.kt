/*
 * Helpers shared by the example and the tests: they build a ProjectBuilder project with the
 * Android host and the tracer plugin, give typed access to the tracer container and the android
 * extension, trigger the after-evaluate phase and run tasks in dependency order. Callers create
 * configs and variants, call evaluateVariants, then call runTask. runTask calls task actions
 * directly, with no up-to-date checks or input snapshots.
 */
package example

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import java.io.File
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import ru.ok.tracer.mapping_plugin.TracerConfig
import stubs.android.AndroidExtension

/**
 * Gradle's part for the example and the tests: a ProjectBuilder project in [dir] with the Android
 * host stand-in and then ru.ok.tracer applied by id, as a build script applies them.
 */
fun androidProject(dir: File, hostPluginId: String = "com.android.application"): Project =
    ProjectBuilder.builder().withProjectDir(dir).build().also {
        // The host is applied before ru.ok.tracer, in the same order a build script lists them.
        it.pluginManager.apply(hostPluginId)
        it.pluginManager.apply("ru.ok.tracer")
    }

/**
 * The container is looked up by name with no typed accessor, so the generic cast cannot be checked
 * at runtime.
 */
@Suppress("UNCHECKED_CAST")
val Project.tracer: NamedDomainObjectContainer<TracerConfig>
    get() = extensions.getByName("tracer") as NamedDomainObjectContainer<TracerConfig>

val Project.android: AndroidExtension
    get() = extensions.getByType(AndroidExtension::class.java)

/**
 * Runs what Gradle runs once the build script is evaluated, and returns the variants that
 * onVariants saw. ProjectBuilder's own evaluate() needs a Gradle distribution on disk for its
 * dependency accessors, so the after-evaluate listeners are called directly.
 */
fun Project.evaluateVariants(): Map<String, Variant> {
    val variants = linkedMapOf<String, Variant>()
    // Registered before the after-evaluate broadcast, so it sees every enabled variant; the
    // LinkedHashMap keeps the order in which they arrive.
    extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variants[it.name] = it }
    (this as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(this, state)
    return variants
}

/** Runs the task after the tasks it depends on, each once, in dependency order. */
fun Project.runTask(name: String): List<String> {
    val ordered = linkedSetOf<Task>()
    fun visit(task: Task) {
        if (task in ordered) return
        // Depth-first: a task's dependencies are added before the task itself, sorted by name so
        // that independent tasks always come in the same order. A task already in the set is
        // skipped, so a shared dependency runs once.
        task.taskDependencies.getDependencies(task).sortedBy { it.name }.forEach(::visit)
        ordered += task
    }
    visit(tasks.getByName(name))
    // Actions run only after the whole graph has been collected. A throwing action stops the run
    // and reaches the caller, which the failure tests rely on.
    ordered.forEach { task -> task.actions.forEach { it.execute(task) } }
    return ordered.map { it.name }
}
