package com.elnedex.music.pro

import androidx.fragment.app.Fragment
import com.elnedex.music.R

/**
 * The Pro tab, shown while the user has Pro status.
 */
class ProFragment : Fragment(R.layout.fragment_pro)
