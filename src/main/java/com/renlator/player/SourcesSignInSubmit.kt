package com.renlator.player

import android.widget.EditText
import kotlin.jvm.internal.Lambda

// The sign-in gate's two submit actions: classId 0 submits with false, any other with true.
class SourcesSignInSubmit(private val nm: EditText, private val pw: EditText, private val activity: SourcesActivity, val classId: Int) : Lambda<Unit>(0), kotlin.jvm.functions.Function0<kotlin.Unit> { override fun invoke(): Unit { when (classId) { 0 -> SourcesActivity.submit(nm, pw, activity, false)
else -> SourcesActivity.submit(nm, pw, activity, true) } } }
