/*
 * Holds a baby name and babyDob value, without id or babyMilli.
 */
package com.elnoto.petphotodiarywithpetcare

class DataItemBabyInfo(var babyName:String, var babyDob:Long)
