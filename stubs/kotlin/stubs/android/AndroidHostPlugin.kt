/*
 * Stand-in host for the Android Gradle Plugin, which no registry serves: the plugins
 * com.android.application and com.android.library play Android's part for the tracer plugin and
 * no more. A build declares its variants in the "android" extension; after evaluation each one
 * goes through the beforeVariants callbacks and, when enabled, through onVariants, and gets its
 * host tasks under AGP's names. Nothing is compiled, shrunk or packaged.
 */
package stubs.android

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantBuilder
import com.android.build.api.variant.impl.ApplicationVariantImpl
import com.android.build.api.variant.impl.LibraryVariantImpl
import com.android.build.api.variant.impl.VariantImpl
import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class AndroidHostPlugin(private val isLibrary: Boolean) : Plugin<Project> {
    override fun apply(project: Project) {
        project.configurations.maybeCreate("compileOnly")
        val android = project.extensions.create("android", AndroidExtension::class.java)
        val components = project.extensions.create(
            AndroidComponentsExtension::class.java, "androidComponents", AndroidComponents::class.java
        ) as AndroidComponents

        project.afterEvaluate {
            for (declared in android.variants) {
                val builder = object : VariantBuilder {
                    override var enable = true
                }
                components.beforeVariants.forEach { it(builder) }
                if (!builder.enable) continue

                val variant = if (isLibrary) LibraryVariantImpl(project, declared) else ApplicationVariantImpl(project, declared)
                components.onVariants.forEach { it(variant) }
                registerHostTasks(project, variant)
            }
        }
    }

    private fun registerHostTasks(project: Project, variant: VariantImpl) {
        val capitalizedName = variant.name.replaceFirstChar { it.titlecase() }
        if (variant.isMinifyEnabled) {
            project.tasks.register("minify${capitalizedName}WithR8")
        }
        project.tasks.register("merge${capitalizedName}NativeLibs")
        // assemble depends only on the tasks recorded through addGeneratedSourceDirectory, unlike
        // AGP, where it depends on the variant's whole build.
        project.tasks.register("assemble$capitalizedName") { it.dependsOn(variant.sources.tasks) }
        project.tasks.register(if (isLibrary) "bundle${capitalizedName}Aar" else "bundle$capitalizedName")
    }
}

class ApplicationPlugin : AndroidHostPlugin(isLibrary = false)

class LibraryPlugin : AndroidHostPlugin(isLibrary = true)

abstract class AndroidComponents : AndroidComponentsExtension {
    val beforeVariants = mutableListOf<(VariantBuilder) -> Unit>()
    val onVariants = mutableListOf<(Variant) -> Unit>()

    override fun beforeVariants(callback: (VariantBuilder) -> Unit) {
        beforeVariants += callback
    }

    override fun onVariants(callback: (Variant) -> Unit) {
        onVariants += callback
    }
}

/** What declaring a variant needs, and no more of Android's DSL. */
abstract class AndroidExtension {
    val variants = mutableListOf<DeclaredVariant>()

    /**
     * AGP has no such call: it makes one variant per build type and flavor combination and names
     * it from them; here each is listed by hand, its buildType defaulting to its name.
     */
    fun variant(name: String, configure: DeclaredVariant.() -> Unit = {}) {
        variants += DeclaredVariant(name).apply(configure)
    }
}

class DeclaredVariant(val name: String) {
    var buildType: String? = name
    /** Dimension to flavor. */
    var flavors: Map<String, String> = emptyMap()
    var isMinifyEnabled = false
    lateinit var namespace: String
    /** For an application; the namespace when unset. */
    var applicationId: String? = null
    var versionName: String? = null
    var versionCode: Int? = null
}
