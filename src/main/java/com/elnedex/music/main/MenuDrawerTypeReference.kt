/*
 * Jackson type token for reading JSON into a list of string-keyed maps.
 */
package com.elnedex.music.main

import com.fasterxml.jackson.core.type.TypeReference

class MenuDrawerTypeReference : TypeReference<List<Map<String, Any>>>()
