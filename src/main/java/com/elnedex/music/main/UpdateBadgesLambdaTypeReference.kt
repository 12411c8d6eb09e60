/*
 * Jackson type token that reads a JSON object as a string-keyed map allowing nulls.
 */
package com.elnedex.music.main

import com.fasterxml.jackson.core.type.TypeReference

class UpdateBadgesLambdaTypeReference : TypeReference<Map<String, Any?>>()
