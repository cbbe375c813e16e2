/*
 * Runs a dump_syms binary over every file under the libraries directory and the optional
 * additional directory, and keeps the usable output in a per-library, per-build-id folder tree.
 * collect drives the whole run: doWalkLibs fills one shared list of entries and sets
 * libConflictFound through handleSameSymbols. The list is then filtered by parse quality, and
 * generateSymbols turns each entry into a saved multipart request plus a README for manual upload.
 * Unless upload is forced, the server is asked which entries it lacks before uploadSymbols posts
 * the saved files. generateSymbols must run before uploadSymbols, because uploads read those saved
 * files back by build id.
 */
package ru.ok.tracer.nativesym

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonToken.END_ARRAY
import com.fasterxml.jackson.core.JsonToken.END_OBJECT
import com.fasterxml.jackson.core.JsonToken.FIELD_NAME
import com.fasterxml.jackson.core.JsonToken.START_ARRAY
import com.fasterxml.jackson.core.JsonToken.START_OBJECT
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.concurrent.TimeUnit
import kotlin.io.path.absolutePathString
import kotlin.io.path.name
import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.FileEntity
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.ByteArrayBody
import org.apache.http.impl.NoConnectionReuseStrategy
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectories
import org.gradle.api.tasks.TaskAction
import ru.ok.tracer.mapping_plugin.MULTIPART_BOUNDARY
import ru.ok.tracer.mapping_plugin.generateReadmeForManualUpload
import ru.ok.tracer.util.bool
import ru.ok.tracer.util.detailLevel
import ru.ok.tracer.util.ensurePointsTo
import ru.ok.tracer.util.executeWithRetry
import ru.ok.tracer.util.extractDefaultDumpSymsBinary
import ru.ok.tracer.util.getGzip
import ru.ok.tracer.util.str
import ru.ok.tracer.util.summaryLevel
import ru.ok.tracer.util.text

/**
 * Gradle task whose single action is collect; the private members below are only reached from it.
 */
abstract class CollectSymbolsTask : DefaultTask() {

    companion object {
        private const val FORM_DATA_FILENAME = "<buildId>.form-data"
    }

    @get:Internal
    var variantName: String? = null

    /**
     * When absent, collect extracts a default dump_syms into intermediates/tracer_dump_syms_binary
     * and uses that copy.
     */
    @get:InputFile
    @get:Optional
    abstract val dumpSymsBinary: RegularFileProperty

    @get:InputDirectory
    abstract val libsDirectory: DirectoryProperty

    /**
     * Root for both the tracer_symbols tree and the extracted dump_syms binary.
     */
    @get:Input
    abstract val intermediatesDirectory: Property<File>

    /**
     * Walked after libsDirectory, so its copy of a library with the same file name and build id
     * replaces the earlier one.
     */
    @get:InputDirectory
    @get:Optional
    abstract val additionalLibsDirectory: DirectoryProperty

    /**
     * Receives one <buildId>.form-data request body per collected entry plus README.txt.
     */
    @get:Input
    abstract val requestsDirectory: Property<File>

    @get:Input
    abstract val uploadCollected: Property<Boolean>

    /**
     * When true, entries below FULL quality are kept and the existence check against the server is
     * skipped.
     */
    @get:Input
    abstract val forceUpload: Property<Boolean>

    @get:Input
    var endpoint: String? = null

    /**
     * Filled at execution time: collect adds the tracer_symbols directory when it starts.
     */
    @get:OutputDirectories
    val outputDirectories: MutableList<File> = mutableListOf()

    @get:Internal
    var pluginToken: String? = null

    /**
     * Only IOException is downgraded to warnings; IllegalStateException from bad status codes or
     * success=false still fails the task.
     */
    @get:Internal
    var dontFailOnUploadFailure: Boolean = false

    /**
     * Passed to executeWithRetry for both the existence check and each upload.
     */
    @get:Internal
    var uploadRetryCount: Int = 0

    /**
     * Suppresses only the closing hint in collect; handleSameSymbols still warns for each
     * conflict.
     */
    @Internal
    var shouldIgnoreLibConflicts = false

    /**
     * Set by handleSameSymbols during the walks and read once after both walks finish.
     */
    private var libConflictFound = false

    /**
     * Unset forceUpload counts as false; when it is true, outputs are never treated as up to date
     * or cacheable.
     */
    fun disableCachingIfForce() {
        if (forceUpload.getOrElse(false)) {
            outputs.doNotCacheIf("forceUploadNativeSymbols is enabled") { true }
            outputs.upToDateWhen { false }
        }
    }

    @TaskAction
    fun collect() {
        val intermediates = intermediatesDirectory.get().toPath()
        val stackwalkSymbolDirPath = intermediates.resolve("tracer_symbols")
        val extractedDumpSymsPath = intermediates.resolve("tracer_dump_syms_binary")

        // Registers the symbol tree as an output only when the action runs.
        outputDirectories.add(stackwalkSymbolDirPath.toFile())
        val dumpSymsFilePath = when {
            dumpSymsBinary.isPresent -> dumpSymsBinary.get().asFile
            else -> {
                Files.createDirectories(extractedDumpSymsPath)
                extractDefaultDumpSymsBinary(extractedDumpSymsPath.toFile())
            }
        }

        logger.debug("using dump_syms at ${dumpSymsFilePath.absolutePath}")

        val mergedLibsPath = Paths.get(libsDirectory.get().asFile.absolutePath)
        // Must precede the walks: doWalkLibs treats an existing target file as an earlier copy
        // from this run, so leftovers from a previous build would be misread.
        clearOutputPath(stackwalkSymbolDirPath)
        val collectedSyms = mutableListOf<SymbolUploadEntry>()
        // Main libraries first, additional ones second; that order decides which duplicate wins.
        doWalkLibs(mergedLibsPath, dumpSymsFilePath, stackwalkSymbolDirPath, collectedSyms)

        additionalLibsDirectory.let {
            if (it.isPresent) {
                val additionalLibsPath = Paths.get(it.get().asFile.absolutePath)
                doWalkLibs(additionalLibsPath, dumpSymsFilePath, stackwalkSymbolDirPath, collectedSyms)
            }
        }
        if (libConflictFound && !shouldIgnoreLibConflicts) {
            logger.warn("If you're using additionalLibrariesPath to provide symbol overrides for libraries packaged into your application, you can suppress \"Multiple different copies...\" warnings with dontWarnOnLibraryConflicts = true")
        }

        // An entry with a null parseResult also lands here, since null never equals FULL.
        val symbolsThatWontBeUploaded = collectedSyms.filter { it.parseResult?.quality != ParsedSymbolFile.Quality.FULL }
        if (symbolsThatWontBeUploaded.isNotEmpty()) {
            val skippedLibsString = symbolsThatWontBeUploaded.joinToString(", ") {
                "${it.filename} (${it.parseResult?.arch})"
            }
            logger.info("No usable symbols found for the following libraries, stacktraces will be incomplete: \n$skippedLibsString")
            if (forceUpload.get()) {
                logger.info("Uploading them anyway due to forced upload")
            } else {
                logger.log(summaryLevel, "Removing ${symbolsThatWontBeUploaded.size} low-quality symbols from upload list")
                collectedSyms.removeAll(symbolsThatWontBeUploaded)
            }
        }

        // With nothing left, no request files, README or HTTP calls are produced.
        if (collectedSyms.isEmpty()) {
            logger.log(
                summaryLevel,
                "No valid native symbols found in $mergedLibsPath ${additionalLibsDirectory.let {
                    if (it.isPresent) ", ${it.get().asFile}" else ""
                }}, nothing to upload",
            )
            return
        }

        logger.log(
            summaryLevel,
            "${collectedSyms.size} native symbols are ready for upload after filtering (variant ${variantName ?: ""})",
        )
        collectedSyms.forEach {
            logger.log(detailLevel, "  ${it.filename} | arch=${it.parseResult?.arch} | buildId=${it.buildId}")
        }

        val requestsDir = requestsDirectory.get()

        if (!requestsDir.exists()) {
            requestsDir.mkdirs()
        }

        // Uses the same boundary that generateSymbols sets on each body, so the header matches the
        // saved bytes.
        val multipartContentType = ContentType.create("multipart/form-data", BasicNameValuePair("boundary", MULTIPART_BOUNDARY))

        // Used only in README and warning text; uploadSymbols builds the same URL itself.
        val uploadUri = "$endpoint/api/nativesymbol/upload"
        // Request files are written for all collected entries before any network call, so manual
        // upload stays possible if the requests below fail.
        generateSymbols(stackwalkSymbolDirPath, collectedSyms, requestsDir)
        requestsDir.resolve("README.txt").writeText(generateReadmeForManualUpload(uploadUri, FORM_DATA_FILENAME, multipartContentType))

        try {
            val jsonFactory = JsonFactory()
            // 30 seconds becomes 30000 ms, applied to connect, pool lease and socket reads.
            val timeoutMs = TimeUnit.SECONDS.toMillis(30).toInt()
            val config = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build()

            logger.log(summaryLevel, "Checking ${collectedSyms.size} native symbols against API (forceUpload=${forceUpload.getOrElse(false)})")
            // useSystemProperties makes the client honour JVM settings such as proxy properties;
            // connections are never reused between requests.
            val client = HttpClientBuilder.create()
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                .useSystemProperties()
                .setDefaultRequestConfig(config)
                .build()
            client.use { httpClient ->
                val symsToUpload = if (forceUpload.get()) {
                    logger.log(summaryLevel, "forceUpload enabled, uploading all ${collectedSyms.size} symbols")
                    collectedSyms
                } else {
                    checkSymbolsExistAtApi(collectedSyms, httpClient, jsonFactory)
                }
                logger.log(summaryLevel, "Will upload ${symsToUpload.size} native symbols")
                uploadSymbols(requestsDir, multipartContentType, symsToUpload, httpClient, jsonFactory)
            }
        } catch (ex: IOException) {
            if (!dontFailOnUploadFailure) {
                throw ex
            }

            logger.warn("Upload failed", ex)
            // Points the user at the saved request files by their full path for manual upload.
            logger.warn(generateReadmeForManualUpload(uploadUri, "$requestsDir/$FORM_DATA_FILENAME", multipartContentType))
        }
    }

    private fun clearOutputPath(outputPath: Path) {
        // A missing path is a no-op; otherwise the walk removes the root directory too, and
        // doWalkLibs recreates what it needs.
        if (!Files.exists(outputPath)) return
        // Reverse order deletes children before their parent directories
        Files.walk(outputPath).sorted(Comparator.reverseOrder()).forEach {
            Files.delete(it)
        }
    }

    /**
     * Processes each non-directory file under librariesPath. dump_syms writes into the scratch
     * file current.sym. A run with a non-zero exit or no output is skipped, and so is one that
     * parses as BROKEN. Otherwise the output is copied to <name>/<buildId>/<name>.sym and an entry
     * is appended to collectedSyms, replacing any earlier entry with the same name and build id.
     */
    private fun doWalkLibs(
        librariesPath: Path,
        dumpSymsBinaryPath: File,
        stackwalkOutputPath: Path,
        /* inout */
        collectedSyms: MutableList<SymbolUploadEntry>,
    ) {
        logger.log(detailLevel, "Collecting symbols from $librariesPath")
        Files.walk(librariesPath).forEach { currentFile ->
            if (Files.isDirectory(currentFile)) return@forEach
            logger.debug("Processing $currentFile")
            val filename = currentFile.fileName
            val symbolFile = stackwalkOutputPath.resolve("current.sym")
            Files.createDirectories(symbolFile.parent)
            // The scratch file is shared across iterations; deleting it first keeps a previous
            // library's output from being parsed as this one's.
            Files.deleteIfExists(symbolFile)

            val invocation = ProcessBuilder()
                .command(dumpSymsBinaryPath.absolutePath, currentFile.absolutePathString())
                .redirectOutput(symbolFile.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
            logger.debug("invoking dump_syms: ${invocation.command().joinToString(" ")} ; with output redirected to ${symbolFile}")
            // Blocks until dump_syms exits, with no timeout.
            val dumpSymsRetval = invocation.start().waitFor()
            if (dumpSymsRetval != 0 || !Files.exists(symbolFile)) {
                logger.warn("dump_syms failed while processing $currentFile, see debug for invocation")
                return@forEach
            }
            val parsedSymFile = ParsedSymbolFile.parse(symbolFile, currentFile)
            if (parsedSymFile.quality == ParsedSymbolFile.Quality.BROKEN) {
                logger.debug("encountered broken symfile for $currentFile. parse result: $parsedSymFile")
                logger.warn("dump_syms output for $currentFile seems unusable, ignoring.")
                return@forEach
            }

            // For example, libfoo.so with build id ABC goes to
            // tracer_symbols/libfoo.so/ABC/libfoo.so.sym.
            val targetOutputFile = stackwalkOutputPath
                .resolve(filename)
                .resolve(parsedSymFile.buildId)
                .resolve("$filename.sym")
            Files.createDirectories(targetOutputFile.parent)

            // Since the tree was cleared, an existing target can only come from an earlier file in
            // this run or in the first walk.
            if (Files.exists(targetOutputFile)) {
                val alreadyGatheredSymFile = collectedSyms.firstOrNull {
                    it.buildId == parsedSymFile.buildId && it.filename == filename.toString()
                }
                if (alreadyGatheredSymFile != null) {
                    // handleSameSymbols only logs and flags; the old entry is removed either way,
                    // so the newest copy always wins.
                    handleSameSymbols(parsedSymFile, alreadyGatheredSymFile)
                    collectedSyms.remove(alreadyGatheredSymFile)
                }
            }

            // Overwrites the earlier copy's file so disk and list stay in step.
            Files.copy(symbolFile, targetOutputFile, StandardCopyOption.REPLACE_EXISTING)
            collectedSyms.add(SymbolUploadEntry(filename.toString(), parsedSymFile.buildId, parsedSymFile))
            Files.deleteIfExists(symbolFile)
        }
    }

    /**
     * Stays silent when the new copy upgrades a non-FULL entry to FULL, or when both original
     * libraries hash the same. Every other collision, including FULL replaced by a lower quality,
     * warns and sets libConflictFound. The replacement itself is done by the caller.
     */
    private fun handleSameSymbols(
        parsedSymFile: ParsedSymbolFile,
        alreadyGatheredSymFile: SymbolUploadEntry,
    ) {
        if (parsedSymFile.quality == ParsedSymbolFile.Quality.FULL && alreadyGatheredSymFile.parseResult?.quality != ParsedSymbolFile.Quality.FULL) return
        if (alreadyGatheredSymFile.parseResult != null && parsedSymFile.originalLibHash.contentEquals(alreadyGatheredSymFile.parseResult?.originalLibHash)) return
        val fileName = parsedSymFile.originalLibPath.name
        val arch = parsedSymFile.arch
        val buildId = parsedSymFile.buildId
        val previous = alreadyGatheredSymFile.parseResult?.originalLibPath
        val current = parsedSymFile.originalLibPath

        logger.warn(
            "Multiple different copies of $fileName with arch: $arch & buildid: $buildId found.\n" +
                "Previous: $previous , current: $current . \n" +
                "Using symbols from $current",
        )
        libConflictFound = true
    }

    /**
     * Sends {"items":[{"libName":..,"libUid":..}]} to the exists endpoint and parses the answer
     * strictly token by token. Returned entries are built from the response, not matched to the
     * collected ones, so they carry only name and build id. Fields missing from an item stay empty
     * strings, and a response without "items" yields an empty list, so nothing is uploaded.
     */
    private fun checkSymbolsExistAtApi(
        collectedSymbols: List<SymbolUploadEntry>,
        httpClient: HttpClient,
        jsonFactory: JsonFactory,
    ): List<SymbolUploadEntry> {
        // The server answers with the entries it does not have yet
        var missingSymbols: MutableList<SymbolUploadEntry> = mutableListOf()

        val jsonPayload = ByteArrayOutputStream()
        jsonFactory.createGenerator(jsonPayload).use { jsonWriter ->
            jsonWriter.writeStartObject()
            jsonWriter.writeArrayFieldStart("items")

            collectedSymbols.forEach {
                jsonWriter.writeStartObject()
                jsonWriter.str("libName", it.filename)
                jsonWriter.str("libUid", it.buildId)
                jsonWriter.writeEndObject()
            }

            jsonWriter.writeEndArray()
            jsonWriter.writeEndObject()
        }

        val request = RequestBuilder.post("$endpoint/api/nativesymbol/exists")
            .setEntity(ByteArrayEntity(jsonPayload.toByteArray(), ContentType.APPLICATION_JSON))
            .addParameter("nativeSymbolToken", pluginToken)
            .build()

        // The callback runs for each failed attempt before a retry.
        val response = httpClient.executeWithRetry(request, uploadRetryCount) {
            logger.warn("Upload failed", it)
        }

        // Any status other than 200 throws IllegalStateException, which collect does not catch.
        response.throwIfError("nativesymbol/exists failed")

        jsonFactory.createParser(response.entity.content).use { jsonReader ->
            jsonReader.ensurePointsTo(null)
            jsonReader.nextToken()

            jsonReader.ensurePointsTo(START_OBJECT)
            jsonReader.nextToken()

            while (true) {
                jsonReader.ensurePointsTo(FIELD_NAME, END_OBJECT)
                when (jsonReader.currentToken()) {
                    FIELD_NAME -> {
                        val key = jsonReader.currentName()
                        jsonReader.nextToken()
                        if (key == "items") {
                            // A repeated "items" key starts a fresh list, so only the last array
                            // counts.
                            missingSymbols = mutableListOf<SymbolUploadEntry>()

                            jsonReader.ensurePointsTo(START_ARRAY)
                            jsonReader.nextToken()

                            while (jsonReader.currentToken() != END_ARRAY) {
                                jsonReader.ensurePointsTo(START_OBJECT)
                                jsonReader.nextToken()

                                var debugId: String = ""
                                var libName: String = ""

                                inner@ while (true) {
                                    jsonReader.ensurePointsTo(FIELD_NAME, END_OBJECT)
                                    when (jsonReader.currentToken()) {
                                        FIELD_NAME -> {
                                            val itemKey = jsonReader.currentName()
                                            jsonReader.nextToken()
                                            if (itemKey == "libName") {
                                                libName = jsonReader.text()
                                            } else if (itemKey == "libUid") {
                                                debugId = jsonReader.text()
                                            }
                                        }

                                        END_OBJECT -> break@inner
                                        else -> throw IllegalStateException()
                                    }
                                }

                                jsonReader.ensurePointsTo(END_OBJECT)
                                // Added only after the item's closing brace is confirmed.
                                missingSymbols.add(SymbolUploadEntry(libName, debugId))
                                jsonReader.nextToken()
                            }
                            jsonReader.ensurePointsTo(END_ARRAY)
                            jsonReader.nextToken()
                        }
                    }

                    END_OBJECT -> break
                    else -> throw IllegalStateException()
                }
            }

            jsonReader.ensurePointsTo(END_OBJECT)
            jsonReader.nextToken()
            jsonReader.ensurePointsTo(null)
        }

        // For example, 5 collected and 2 reported missing gives 3 already on the server.
        val existingCount = collectedSymbols.size - missingSymbols.size
        logger.log(summaryLevel, "Native symbols existence check for variant ${variantName ?: ""}: ${missingSymbols.size} missing, $existingCount already exist on server")

        if (missingSymbols.isNotEmpty()) {
            logger.log(summaryLevel, "Missing native symbols to upload:")
            missingSymbols.forEach {
                logger.log(detailLevel, "  ${it.filename} | arch=${it.parseResult?.arch} | buildId=${it.buildId}")
            }
        }

        return missingSymbols
    }

    /**
     * Reads each entry's .sym file from the same layout doWalkLibs wrote and gzips it. The file,
     * library name, build id and token go into one multipart body, saved as
     * requestsDir/<buildId>.form-data, which uploadSymbols and manual uploads reuse.
     */
    private fun generateSymbols(symsPath: Path, syms: List<SymbolUploadEntry>, requestsDir: File) {
        for (symFile in syms) {
            val currentSymPath = symsPath
                .resolve(symFile.filename)
                .resolve(symFile.buildId)
                .resolve("${symFile.filename}.sym")

            // Fixed boundary so the saved body can be sent later with the content type built in
            // collect.
            val entity = MultipartEntityBuilder.create()
                .setBoundary(MULTIPART_BOUNDARY)
                .addTextBody("libName", symFile.filename)
                .addTextBody("libUid", symFile.buildId)
                .addTextBody("nativeSymbolToken", pluginToken)
                .addPart("file", ByteArrayBody(currentSymPath.getGzip(), ContentType.create("application/gzip"), "symbols.gz"))
                .build()

            FileOutputStream(requestsDir.resolve("${symFile.buildId}.form-data")).use { requestStream ->
                entity.writeTo(requestStream)
            }
        }
    }

    /**
     * Posts the saved request bodies one at a time in list order. A non-200 status or a response
     * without success=true throws and stops the remaining uploads.
     */
    private fun uploadSymbols(
        requestsDir: File,
        contentType: ContentType,
        symsToUpload: List<SymbolUploadEntry>,
        httpClient: HttpClient,
        jsonFactory: JsonFactory,
    ) {
        for (symFile in symsToUpload) {
            logger.log(summaryLevel, "Uploading $symFile")
            val request = RequestBuilder.post("$endpoint/api/nativesymbol/upload")
                .setEntity(FileEntity(requestsDir.resolve("${symFile.buildId}.form-data"), contentType))
                .build()

            val response = httpClient.executeWithRetry(request, uploadRetryCount) {
                logger.warn("Upload failed", it)
            }

            response.throwIfError("nativesymbol/upload ($symFile) failed")

            // Stays false if the response lacks a "success" field, which counts as failure.
            var isSuccess = false
            jsonFactory.createParser(response.entity.content).use { jsonReader ->
                jsonReader.ensurePointsTo(null)
                jsonReader.nextToken()
                jsonReader.ensurePointsTo(START_OBJECT)
                jsonReader.nextToken()
                while (true) {
                    jsonReader.ensurePointsTo(FIELD_NAME, END_OBJECT)
                    when (jsonReader.currentToken()) {
                        FIELD_NAME -> {
                            val key = jsonReader.currentName()
                            jsonReader.nextToken()
                            if (key == "success") {
                                isSuccess = jsonReader.bool()
                            }
                        }

                        END_OBJECT -> break
                        else -> throw IllegalStateException()
                    }
                }
                jsonReader.ensurePointsTo(END_OBJECT)
                jsonReader.nextToken()
                jsonReader.ensurePointsTo(null)
            }

            if (!isSuccess) {
                val msg = "Request for $symFile returned success = false"
                logger.error(msg)
                throw IllegalStateException(msg)
            }
            logger.log(summaryLevel, "Finished uploading $symFile")
        }
    }

    /**
     * Only status 200 passes; a null status line fails too, and the response body is read into the
     * error message.
     */
    private fun HttpResponse.throwIfError(msg: String) {
        if (statusLine?.statusCode != 200) {
            val entityString = EntityUtils.toString(entity)
            val message = "$msg. Reason: ${statusLine} : $entityString"
            logger.error(message)
            throw IllegalStateException(message)
        }
    }
}
