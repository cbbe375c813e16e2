/*
 * Builds a multipart upload of a mapping file plus version data read from the manifest, saves that
 * request body to the output directory next to a README for manual upload, and POSTs the saved
 * copy to the endpoint's /api/mapping/upload path. uploadMapping drives the fixed order
 * createEntity, persistEntity, uploadEntity, and the upload sends the file written to disk rather
 * than the in-memory entity. An IOException from the upload is rethrown, or, when
 * dontFailOnUploadFailure is true, logged with manual upload instructions so the build goes on.
 */
package ru.ok.tracer.mapping_plugin

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import org.apache.http.HttpEntity
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.client.config.RequestConfig
import org.apache.http.entity.ContentType
import org.apache.http.entity.FileEntity
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.InputStreamBody
import org.apache.http.impl.NoConnectionReuseStrategy
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

import ru.ok.tracer.manifest.BaseTracerManifestModel
import ru.ok.tracer.manifest.TracerManifestModel
import ru.ok.tracer.util.getGzip
import ru.ok.tracer.util.executeWithRetry
import ru.ok.tracer.util.detailLevel

abstract class UploadMappingTask : DefaultTask() {

    @get:InputFile
    abstract val pathToMapping: RegularFileProperty

    @get:Input
    abstract val pluginToken: Property<String>

    @get:Input
    abstract val manifest: Property<BaseTracerManifestModel>

    @get:Input
    abstract val endpoint: Property<String>

    /**
     * Receives mapping.form-data and README.txt and is created if absent.
     */
    @get:OutputDirectory
    abstract val pathToOutput: DirectoryProperty

    /**
     * When true, only an IOException from the upload is logged instead of failing the task; a
     * non-200 response raises IllegalStateException, which this setting does not cover.
     */
    @get:Input
    abstract val dontFailOnUploadFailure: Property<Boolean>

    /**
     * Passed unchanged to executeWithRetry together with a callback that logs each failed attempt.
     */
    @get:Input
    abstract val retryCount: Property<Int>


    @TaskAction
    fun uploadMapping() {
        val manifest = manifest.get()

        val versionName = manifest.versionName
        // Only a TracerManifestModel carries versionCode and applicationId; for any other manifest
        // the code is null, so the versionCode part is left out, and the package is sent as an
        // empty string.
        val versionCode = (manifest as? TracerManifestModel)?.versionCode
        // A null buildUuid throws NullPointerException here, before anything is written to disk.
        val mappingUUID = manifest.buildUuid!!
        val packageName = (manifest as? TracerManifestModel)?.applicationId ?: ""

        val pathToMapping = pathToMapping.get().asFile.path
        val pluginToken = pluginToken.get()
        val endpoint = endpoint.get()
        val pathToOutput = pathToOutput.get().asFile.absolutePath
        val dontFailOnUploadFailure = dontFailOnUploadFailure.get()
        val retryCount = retryCount.get()

        val multiPartEntity = createEntity(pathToMapping, pluginToken, mappingUUID, versionName, versionCode, packageName)
        val fileEntity = persistEntity(endpoint, pathToOutput, multiPartEntity)

        try {
            uploadEntity(endpoint, fileEntity, retryCount)
        } catch (ex: IOException) {
            if (dontFailOnUploadFailure) {
                logger.warn("Mapping upload failed", ex)
                // Unlike README.txt, which sits beside the saved file and names it without a
                // directory, this text gives the absolute path of the form data.
                logger.warn(generateReadmeForManualUpload(
                        "$endpoint/api/mapping/upload", "$pathToOutput/$FORM_DATA_FILENAME", ContentType.get(multiPartEntity)
                ))
            } else {
                throw ex
            }
        }
    }

    private fun createEntity(
            pathToMapping: String,
            pluginToken: String,
            mappingUUID: String,
            versionName: String,
            versionCode: Int?,
            packageName: String
    ): HttpEntity {
        val entityBuilder = MultipartEntityBuilder.create().apply {
            setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
            addTextBody("mappingToken", pluginToken)
            addTextBody("versionName", versionName)
            if (versionCode != null) {
                addTextBody("versionCode", versionCode.toString())
            }
            addTextBody("buildUuid", mappingUUID)
            addTextBody("package", packageName)
        }

        logger.log(detailLevel, "Path to mapping: $pathToMapping")
        logger.log(detailLevel, "Mapping token: <hidden>")
        logger.log(detailLevel, "Version name: $versionName")
        if (versionCode != null) {
            logger.log(detailLevel, "Version code: $versionCode")
        }
        logger.log(detailLevel, "Mapping uuid: $mappingUUID")
        logger.log(detailLevel, "Package name: $packageName")

        // An empty path uploads an empty placeholder file
        val mapping =
                if (pathToMapping.isNotEmpty()) File(pathToMapping)
                else Files.createTempFile("empty", "txt").toFile()

        // The whole result is held as a byte array, so memory use grows with the mapping size; its
        // size is what the log below reports.
        val fileData = mapping.getGzip()

        logger.log(detailLevel, "Mapping length: ${fileData.size}")
        // A fixed boundary makes the Content-Type taken from the entity, boundary parameter
        // included, match the bytes later written to disk, which both the README and the
        // FileEntity reuse.
        entityBuilder.setBoundary(MULTIPART_BOUNDARY)
        // An InputStreamBody over a stream has no declared length and can be read only once, which
        // is why persistEntity writes the entity out before any upload.
        entityBuilder.addPart("file", InputStreamBody(ByteArrayInputStream(fileData), "application/gzip"))

        return entityBuilder.build()
    }

    private fun persistEntity(
            endpoint: String,
            pathToOutput: String,
            entity: HttpEntity
    ): FileEntity {
        val outDir = File(pathToOutput).apply { mkdirs() }
        val contentType = ContentType.get(entity)
        // writeTo streams the whole multipart body, boundaries included, into the file; use closes
        // the stream even if writing fails.
        val outFile = outDir.resolve(FORM_DATA_FILENAME).also { file ->
            FileOutputStream(file).use(entity::writeTo)
        }

        outDir.resolve("README.txt").writeText(generateReadmeForManualUpload(
                "$endpoint/api/mapping/upload", FORM_DATA_FILENAME, contentType
        ))

        // The FileEntity rereads the file on each send, so a retry can repeat the request with the
        // same Content-Type.
        return FileEntity(outFile, contentType)
    }

    private fun uploadEntity(endpoint: String, entity: FileEntity, retryCount: Int) {
        val httpRequest = RequestBuilder.post("$endpoint/api/mapping/upload")
                .setEntity(entity)
                .build()

        // 30 s gives 30000 ms, used for connecting, for leasing a connection from the pool and for
        // waiting on socket data.
        val timeout = TimeUnit.SECONDS.toMillis(30).toInt()
        val config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build()

        // Each upload builds and closes its own client; with no connection reuse every attempt
        // opens a fresh connection, and useSystemProperties picks up JVM settings such as proxy
        // properties.
        val client = HttpClientBuilder
                .create()
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                .useSystemProperties()
                .setDefaultRequestConfig(config)
                .build()

        client.use {
            val httpResponse = client.executeWithRetry(httpRequest, retryCount) { th ->
                logger.warn("Upload failed", th)
            }

            // Only status 200 counts as success; any other code, 201 or 204 included, reads the
            // body into the message and fails the task.
            if (httpResponse.statusLine.statusCode != 200) {
                val entityString = EntityUtils.toString(httpResponse.entity)
                val message = "Can't upload mapping. Reason: ${httpResponse.statusLine} : $entityString"
                logger.error(message)
                throw IllegalStateException(message)
            }
        }
    }

    companion object {
        private const val FORM_DATA_FILENAME = "mapping.form-data"
    }
}
