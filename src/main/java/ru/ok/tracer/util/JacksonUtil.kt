/*
 * Streams JSON through Jackson by lambdas. The writers wrap caller code in matching start and end
 * tokens. The readers expect the parser to sit on the first token of their value and leave it just
 * past that value, so they nest: readFully starts the stream, obj and objArr consume braces,
 * fields walks names, and text or bool read scalars.
 */
package ru.ok.tracer.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

inline fun JsonGenerator.obj(writer: JsonGenerator.() -> Unit) {
    writeStartObject()
    writer()
    writeEndObject()
}

fun JsonGenerator.str(name: String, value: String?) {
    writeStringField(name, value)
}

inline fun <T> JsonGenerator.arr(name: String, objects: List<T>, writer: JsonGenerator.(T) -> Unit) {
    writeArrayFieldStart(name)
    objects.forEach { writer(it) }
    writeEndArray()
}

inline fun <T> JsonGenerator.objArr(name: String, objects: List<T>, writer: JsonGenerator.(T) -> Unit) {
    writeArrayFieldStart(name)
    objects.forEach {
        writeStartObject()
        writer(it)
        writeEndObject()
    }
    writeEndArray()
}

fun JsonParser.ensurePointsTo(vararg tokens: JsonToken?) {
    val actual = currentToken()
    // check throws IllegalStateException naming the expected and actual tokens; a null entry
    // matches a parser with no current token, before the first or after the last token.
    check(actual in tokens) { "expected ${tokens.joinToString()}, got $actual" }
}

inline fun <T> JsonParser.obj(objReader: JsonParser.() -> T): T {
    ensurePointsTo(JsonToken.START_OBJECT)
    nextToken()

    return objReader().also {
        ensurePointsTo(JsonToken.END_OBJECT)
        nextToken()
    }
}

/**
 * fieldReader starts on the field's value and must consume all of it; the loop stops on END_OBJECT
 * without consuming it, so obj advances past it.
 */
inline fun JsonParser.fields(fieldReader: JsonParser.(String) -> Unit) {
    var continue_ = true

    do {
        ensurePointsTo(JsonToken.FIELD_NAME, JsonToken.END_OBJECT)
        when (currentToken()) {
            JsonToken.END_OBJECT -> {
                ensurePointsTo(JsonToken.END_OBJECT)
                continue_ = false
            }

            JsonToken.FIELD_NAME -> {
                val currentName = currentName()
                nextToken()
                fieldReader(currentName)
            }

            else -> {
                throw IllegalStateException()
            }
        }
    } while (continue_)
}

inline fun <T> JsonParser.arr(reader: JsonParser.() -> T): List<T> {
    val result = mutableListOf<T>()

    ensurePointsTo(JsonToken.START_ARRAY)
    nextToken()
    // reader must consume exactly one element and advance, or END_ARRAY is never reached.
    while (currentToken() != JsonToken.END_ARRAY) {
        result += reader()
    }
    ensurePointsTo(JsonToken.END_ARRAY)
    nextToken()

    return result
}

inline fun <T> JsonParser.objArr(reader: JsonParser.() -> T): List<T> {
    val result = mutableListOf<T>()

    ensurePointsTo(JsonToken.START_ARRAY)
    nextToken()
    while (currentToken() != JsonToken.END_ARRAY) {
        ensurePointsTo(JsonToken.START_OBJECT)
        nextToken()
        result += reader()
        ensurePointsTo(JsonToken.END_OBJECT)
        nextToken()
    }
    ensurePointsTo(JsonToken.END_ARRAY)
    nextToken()

    return result
}

/**
 * Returns the current token's text, then moves to the next token.
 */
fun JsonParser.text(): String {
    return text.also { nextToken() }
}

fun JsonParser.bool(): Boolean {
    return booleanValue.also { nextToken() }
}

/**
 * use closes the parser even when reading fails.
 */
inline fun <T> JsonParser.readFully(reader: JsonParser.() -> T): T {
    return use {
        // the parser must not have been read yet, and must be exhausted after reading
        ensurePointsTo(null)
        nextToken()
        reader().also {
            ensurePointsTo(null)
        }
    }
}
