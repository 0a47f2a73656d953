// Stand-in for Firebase Realtime Database: marks a class whose unknown children are ignored when
// it is read (this stand-in ignores them for every class).
package com.google.firebase.database

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
