package com.elnedex.music.helper

/** Referenced only inside string templates of the unlock screens. */
object Constants
