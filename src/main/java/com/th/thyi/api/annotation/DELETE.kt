/*
 * A function annotation kept at runtime that carries a string value, which can be read back
 * through reflection.
 */
package com.th.thyi.api.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class DELETE(val value: String)
