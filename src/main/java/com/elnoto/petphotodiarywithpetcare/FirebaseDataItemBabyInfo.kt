/*
 * Firebase baby profile; the default values supply the no-arg constructor, and extra stored fields
 * are ignored.
 */
package com.elnoto.petphotodiarywithpetcare

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class FirebaseDataItemBabyInfo(val babyName:String?=null, val babyDob:Long=0)
