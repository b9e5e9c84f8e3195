/*
 * Pairs a value with its parameter's annotations, so callers can test for or fetch an annotation
 * by class.
 */
package com.th.thyi.api

@Suppress("UNCHECKED_CAST")
data class MethodParam<V>(val annotations: List<Annotation>, val value: V) {
    fun hasAnnotation(annotationClass: Class<out Annotation>): Boolean {
        return annotations.any { annotationClass.isInstance(it) }
    }

    fun <T : Annotation> annotation(annotationClass: Class<T>): T {
        // Throws IndexOutOfBoundsException when nothing matches; check hasAnnotation first.
        return annotations.filter { annotationClass.isInstance(it) }[0] as T
    }
}
