/*
 * Jackson type token for reading JSON into a map with nullable values.
 */
package com.elnedex.music.main

import com.fasterxml.jackson.core.type.TypeReference

class UnlockUserTypeReference : TypeReference<Map<String, Any?>>()
