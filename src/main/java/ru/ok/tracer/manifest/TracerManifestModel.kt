/*
 * Maps each manifest model to a generated Java class and the interface that class implements, then
 * builds that class with JavaPoet. The application model yields TracerApplicationManifest
 * implementing TracerManifest, and the library model yields TracerLibraryManifest implementing
 * TracerLiteManifest. The Gradle task reads generatedClassName and superInterfaceName to register
 * the class under META-INF/services, so the names built here and the written file must agree.
 */
package ru.ok.tracer.manifest

import com.squareup.javapoet.ClassName
import com.squareup.javapoet.MethodSpec.methodBuilder
import com.squareup.javapoet.TypeName
import com.squareup.javapoet.TypeSpec
import javax.lang.model.element.Modifier.FINAL
import javax.lang.model.element.Modifier.PUBLIC

/**
 * The when has no else branch, so BaseTracerManifestModel must be sealed with just these two
 * subtypes; a new subtype needs a branch here and in superInterfaceType.
 */
private val BaseTracerManifestModel.generatedClassSimpleName
    get() = when (this) {
        is TracerManifestModel -> "TracerApplicationManifest"
        is TracerLiteManifestModel -> "TracerLibraryManifest"
    }

/**
 * Fully qualified name of the generated class: namespace com.example.app gives
 * com.example.app.TracerApplicationManifest. It is also the text written into the services file.
 */
public val BaseTracerManifestModel.generatedClassName: String
    get() = "$namespace.$generatedClassSimpleName"

private val BaseTracerManifestModel.superInterfaceType: ClassName
    get() = when (this) {
        is TracerManifestModel -> CLASS_NAME_TRACER_MANIFEST
        is TracerLiteManifestModel -> CLASS_NAME_TRACER_LITE_MANIFEST
    }

/**
 * Joins the package and simple name, for example ru.ok.tracer.manifest.TracerManifest, which also
 * names the services file.
 */
public val BaseTracerManifestModel.superInterfaceName: String
    get() = "${superInterfaceType.packageName()}.${superInterfaceType.simpleName()}"

private val CLASS_NAME_TRACER_MANIFEST =
    ClassName.get("ru.ok.tracer.manifest", "TracerManifest")
private val CLASS_NAME_TRACER_LITE_MANIFEST =
    ClassName.get("ru.ok.tracer.manifest", "TracerLiteManifest")

/**
 * androidx nullability annotations placed on the generated String getters.
 */
private val CLASS_NAME_NON_NULL =
    ClassName.get("androidx.annotation", "NonNull")
private val CLASS_NAME_NULLABLE =
    ClassName.get("androidx.annotation", "Nullable")

/**
 * Builds a public final class for either model. Getters shared by both models are always added,
 * while applicationId and longVersionCode appear only for TracerManifestModel.
 */
internal fun createTracerLiteManifestSpec(manifest: BaseTracerManifestModel): TypeSpec {
    return TypeSpec
        .classBuilder(manifest.generatedClassSimpleName)
        .addJavadoc("@hide\n")
        .addSuperinterface(manifest.superInterfaceType)
        .apply {
            addModifiers(PUBLIC, FINAL)

            // $L writes the Boolean as a bare true or false literal.
            addMethod(
                methodBuilder("isDisabled")
                    .addAnnotation(Override::class.java)
                    .addModifiers(PUBLIC)
                    .returns(TypeName.BOOLEAN)
                    .addCode("return \$L;\n", manifest.isDisabled)
                    .build()
            )

            // Only the application manifest exposes the application id
            if (manifest is TracerManifestModel) {
                addMethod(
                    methodBuilder("applicationId")
                        .addAnnotation(CLASS_NAME_NON_NULL)
                        .addAnnotation(Override::class.java)
                        .addModifiers(PUBLIC)
                        .returns(String::class.java)
                        .addCode("return \$S;\n", manifest.applicationId)
                        .build()
                )
            }

            addMethod(
                methodBuilder("namespace")
                    .addAnnotation(CLASS_NAME_NON_NULL)
                    .addAnnotation(Override::class.java)
                    .addModifiers(PUBLIC)
                    .returns(String::class.java)
                    .addCode("return \$S;\n", manifest.namespace)
                    .build()
            )

            // When buildUuid is null, JavaPoet's $S emits the literal null, which is consistent
            // with the Nullable annotation.
            addMethod(
                methodBuilder("buildUuid")
                    .addAnnotation(CLASS_NAME_NULLABLE)
                    .addAnnotation(Override::class.java)
                    .addModifiers(PUBLIC)
                    .returns(String::class.java)
                    .addCode("return \$S;\n", manifest.buildUuid)
                    .build()
            )

            addMethod(
                methodBuilder("versionName")
                    .addAnnotation(CLASS_NAME_NON_NULL)
                    .addAnnotation(Override::class.java)
                    .addModifiers(PUBLIC)
                    .returns(String::class.java)
                    .addCode("return \$S;\n", manifest.versionName)
                    .build()
            )

            if (manifest is TracerManifestModel) {
                // $L inserts versionCode unquoted, and the (long) cast makes the expression match
                // the long return type.
                addMethod(
                    methodBuilder("longVersionCode")
                        .addAnnotation(Override::class.java)
                        .addModifiers(PUBLIC)
                        .returns(TypeName.LONG)
                        .addCode("return (long) \$L;\n", manifest.versionCode)
                        .build()
                )
            }

            addMethod(
                methodBuilder("appToken")
                    .addAnnotation(CLASS_NAME_NON_NULL)
                    .addAnnotation(Override::class.java)
                    .addModifiers(PUBLIC)
                    .returns(String::class.java)
                    .addCode("return \$S;\n", manifest.appToken)
                    .build()
            )
            // environment carries no nullability annotation; $S quotes and escapes the value like
            // the other string getters.
            addMethod(
                methodBuilder("environment")
                    .addAnnotation(Override::class.java)
                    .addModifiers(PUBLIC)
                    .returns(String::class.java)
                    .addCode("return \$S;\n", manifest.environment)
                    .build()
            )

        }
        .build()
}
