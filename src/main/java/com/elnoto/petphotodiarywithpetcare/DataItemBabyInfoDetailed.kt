/*
 * Full profile row with id, babyMilli, name and babyDob; BabyProfilesActivity also builds
 * placeholders from it.
 */
package com.elnoto.petphotodiarywithpetcare

class DataItemBabyInfoDetailed(var id: Int, var babyMilli: Long, var babyName: String, var babyDob: Long)
