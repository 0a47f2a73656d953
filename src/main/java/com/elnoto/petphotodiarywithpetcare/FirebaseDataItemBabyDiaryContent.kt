/*
 * Firebase diary content; the default values supply the no-arg constructor, and unknown fields are
 * ignored.
 */
package com.elnoto.petphotodiarywithpetcare

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class FirebaseDataItemBabyDiaryContent(val textContent:String?=null, val mediaContent:String?=null)
