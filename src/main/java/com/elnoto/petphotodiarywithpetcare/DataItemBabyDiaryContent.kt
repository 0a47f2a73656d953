/*
 * Pairs a diary entry's text with its media string, without any ids.
 */
package com.elnoto.petphotodiarywithpetcare

class DataItemBabyDiaryContent(var textContent:String, var mediaContent:String)
