/*
 * Holds one diary entry: id, babyMilli, entry time, text and media strings.
 */
package com.elnoto.petphotodiarywithpetcare

class DataItemBabyDiary(var id: Int, var babyMilli:Long, var contentTimeMilli:Long, var textContent:String, var mediaContent:String)
