package com.fendetia.cubebattlelive.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one store per file name; declaring another with "cbl_solves" in the same
 * process fails at runtime.
 */
private val Context.solvesDataStore by preferencesDataStore(name = "cbl_solves")
