@file:JvmName("TracerUploadMappingPluginKt")

package ru.ok.tracer.mapping_plugin

import com.android.build.api.variant.ResValue
import com.android.build.api.variant.Variant
import org.apache.http.entity.ContentType

private const val DEFAULT_PLUGIN_ENDPOINT = "https://plugin-api.apptracer.ru"
/**
 * The boundary separates the multipart parts, so it must not occur inside the uploaded content.
 */
internal const val MULTIPART_BOUNDARY = "d8U50vdo6XUpSYV-rY5SpIRrBQPNax0eRT6jEK4h"
internal const val NULL_UUID = "00000000-0000-0000-0000-000000000000"
internal const val NO_APP_TOKEN = "0000000000000000000000000000000000000000000"

/**
 * contentType is interpolated as text, so a null prints as "null" in both commands.
 */
internal fun generateReadmeForManualUpload(
    uri: String,
    filename: String,
    contentType: ContentType?,
) = """
    You can upload mapping file to Tracer manually using CURL:

    > curl $uri --data-binary @$filename -H "Content-Type: $contentType"

    Or alternatively using WGET:

    > wget $uri -q -O- --post-file=$filename --header="Content-Type: $contentType"
""".trimIndent()

@Suppress("UnstableApiUsage")
internal fun Variant.resValue(type: String, name: String, value: String) {
    // put replaces any value already stored under the same key.
    resValues.put(
        makeResValueKey(type, name),
        ResValue(
            value = value,
        )
    )
}
