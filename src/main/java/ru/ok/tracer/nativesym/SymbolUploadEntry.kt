package ru.ok.tracer.nativesym

/**
 * Информация о загружаемом символьном файле
 * @property filename имя (относительный путь) файла, содержащего символы (например arm64/libjson-binder.so)
 * @property buildId Build ID файла, в виде hex строки (например, "042D094A6C2539B4A740992BBDFD4BB6")
 * @property parseResult результат разбора файла
 */
data class SymbolUploadEntry(val filename: String, val buildId: String, val parseResult: ParsedSymbolFile? = null) {
    /**
     * Renders as filename:buildId; parseResult is left out, so it never shows in the text.
     */
    override fun toString() = "$filename:$buildId"
}
