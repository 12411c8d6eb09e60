package com.elnedex.music.customcollection

import com.elnedex.music.helper.asString

/**
 * One row of custom_field_types.json; image is the resolved drawable id. Passed back from
 * FieldTypeActivity as an Intent extra, hence Serializable.
 */
class CustomFieldType(val data: Map<String, Any?>, val image: Int) : java.io.Serializable {
    val name: String get() = data["name"].asString()
    val description: String get() = data["description"].asString()
    val viewType: String get() = data["view_type"].asString("text")
}
