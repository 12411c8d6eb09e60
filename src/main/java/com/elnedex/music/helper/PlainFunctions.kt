package com.elnedex.music.helper

import androidx.recyclerview.widget.RecyclerView

// Plain-call forms of extensions in Extensions.kt. They compile to the same JVM signatures as the
// extensions, so they must live in a different file.

fun asString(value: Any?, default: String = ""): String = value.asString(default)

fun asInt(value: Any?, default: Int = 0): Int = value.asInt(default)

fun addDivider(recyclerView: RecyclerView) = recyclerView.addDivider()
