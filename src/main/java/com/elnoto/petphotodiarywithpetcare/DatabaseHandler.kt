/*
 * Stores baby profiles, diary entries, a bin of removed diary entries and two lists of image names
 * in one SQLite file, all through the writable database. Diary and bin rows point to a baby by its
 * babymilli value, and that value is the key for most lookups, updates and deletes. Profile and
 * diary rows carry a sync status: local adds and edits write 0, while cloud inserts and the
 * SyncStatusDone methods write 1. The pending queries and counts select rows with 0, so uploading
 * code reads those rows, sends them, then marks them done. Many methods close the database when
 * finished, and the next call to writableDatabase reopens it.
 */
package com.elnoto.petphotodiarywithpetcare

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The helper opens or creates the file named by DATABASE_NAME, and runs onCreate or onUpgrade by
 * comparing the stored version with DATABASE_VERSION.
 */
class DatabaseHandler(context: Context):
    SQLiteOpenHelper(context, Companion.DATABASE_NAME,null,
        DATABASE_VERSION) {

    /**
     * Table and column names used to build every SQL string below. The diary and bin tables share
     * the KEY_*2 constants, so both schemas and both row mappings use the same column names.
     */
    companion object{
        private val DATABASE_NAME="babytrackerdiary"
        /**
         * onUpgrade runs only when this number is raised above the version stored in an existing
         * file.
         */
        private val DATABASE_VERSION=1
        private val BABY_INFO_TABLE="babyinfotable"
        private val KEY_ID1="id"
        private val KEY_BABY_MILLI1="babymilli"
        private val KEY_BABY_NAME1="babyname"
        private val KEY_BABY_DOB1="babydob"
        /**
         * Holds 0 while a row still has to be uploaded and 1 once it matches the cloud copy.
         */
        private val KEY_SYNC_STATUS1="syncstatus"

        private val BABY_DIARY_TABLE="babydiarytable"
        private val KEY_ID2="id"
        private val KEY_BABY_MILLI2="babymilli"
        private val KEY_CONTENT_TIME_MILLI2="contenttimemilli"
        private val KEY_TEXT_CONTENT2="textcontent"
        private val KEY_MEDIA_CONTENT2="mediacontent"
        private val KEY_SYNC_STATUS2="syncstatus"

        private val IMAGE_CACHE_TABLE="imagecachetable"
        private val KEY_IMAGE_NAME3="imagename"

        private val IMAGE_DELETE_CACHE_TABLE="imagedeletecachetable"
        private val KEY_IMAGE_NAME4="imagename"

        private val BABY_DIARY_BIN_TABLE="babydiarybintable"

        private val BABY_HEIGHTS_TABLE="babyheightstable"
        private val BABY_WIDTH_TABLE="babywidthtable"
    }

    /**
     * Runs once when the file is first created. IF NOT EXISTS lets onUpgrade call it again without
     * failing on tables that already exist. babymilli and babyname are both UNIQUE, so inserting a
     * second baby with the same milli or the same name is rejected.
     */
    override fun onCreate(db: SQLiteDatabase) {
        //Baby Info
        var baseBabyInfoTable=("CREATE TABLE IF NOT EXISTS $BABY_INFO_TABLE($KEY_ID1 INTEGER PRIMARY KEY,$KEY_BABY_MILLI1 INTEGER " +
                "UNIQUE,$KEY_BABY_NAME1 TEXT UNIQUE,$KEY_BABY_DOB1 INTEGER,$KEY_SYNC_STATUS1 INTEGER" +
                ")")
        db.execSQL(baseBabyInfoTable)
        //BabyDiary
        var baseBabyDiaryTable=("CREATE TABLE IF NOT EXISTS $BABY_DIARY_TABLE($KEY_ID2 INTEGER PRIMARY KEY," +
                "$KEY_BABY_MILLI2 INTEGER,$KEY_CONTENT_TIME_MILLI2 INTEGER,$KEY_TEXT_CONTENT2 TEXT," +
                "$KEY_MEDIA_CONTENT2 TEXT,$KEY_SYNC_STATUS2 INTEGER)")
        // Diary rows have no unique column besides id. The babymilli plus contenttimemilli pair is
        // used as a lookup key by getJournalPresentId and BabyDiarySyncStatusDone.
        db.execSQL(baseBabyDiaryTable)
        //BabyDiaryBin
        var baseBabyDiaryBinTable=("CREATE TABLE IF NOT EXISTS $BABY_DIARY_BIN_TABLE($KEY_ID2 INTEGER PRIMARY KEY," +
                "$KEY_BABY_MILLI2 INTEGER,$KEY_CONTENT_TIME_MILLI2 INTEGER,$KEY_TEXT_CONTENT2 TEXT," +
                "$KEY_MEDIA_CONTENT2 TEXT)")
        // The bin mirrors the diary columns but has no syncstatus column, so bin rows are never
        // picked up by the sync queries.
        db.execSQL(baseBabyDiaryBinTable)
        //ImageCache
        var baseImageCacheTable=("CREATE TABLE IF NOT EXISTS $IMAGE_CACHE_TABLE($KEY_IMAGE_NAME3 TEXT UNIQUE)" +
                "")
        // A single UNIQUE name column with no id. Insertion order is recovered from SQLite's
        // implicit rowid in imageCacheLastEntry.
        db.execSQL(baseImageCacheTable)

        var baseImageDeleteCacheTable=("CREATE TABLE IF NOT EXISTS $IMAGE_DELETE_CACHE_TABLE($KEY_IMAGE_NAME4 TEXT UNIQUE)" +
                "")
        db.execSQL(baseImageDeleteCacheTable)

    }

    /**
     * Because onCreate uses IF NOT EXISTS, an upgrade only adds tables that are missing. Tables
     * that already exist keep their old columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Writes sync status 0 so getSyncPendingBabyInfo returns the new baby for upload. If babyMilli
     * or babyName already exists, SQLiteDatabase.insert returns -1 and stores nothing, and that
     * result is discarded here.
     */
    fun addBabyInfo(babyMilli:Long,babyName:String,babyDob:Long){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_BABY_MILLI1,babyMilli)
        contentValues.put(KEY_BABY_NAME1,babyName)
        contentValues.put(KEY_BABY_DOB1,babyDob)
        contentValues.put(KEY_SYNC_STATUS1,0)
        db.insert(BABY_INFO_TABLE,null,contentValues)
        db.close()
    }

    /**
     * Finds the row by babyMilli and rewrites name and date of birth, but not the milli itself. It
     * resets the status to 0 so the edit is uploaded again. Because the name is UNIQUE,
     * isBabyNamePresentInInfo can check it first while skipping this baby's own row.
     */
    fun updateBabyInfo(babyMilli: Long, babyName:String, babyDob:Long){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_BABY_NAME1,babyName)
        contentValues.put(KEY_BABY_DOB1,babyDob)
        contentValues.put(KEY_SYNC_STATUS1,0)
        db.update(BABY_INFO_TABLE,contentValues,"$KEY_BABY_MILLI1 = ?", arrayOf(babyMilli.toString()))
        db.close()
    }

    /**
     * Same insert as addBabyInfo, but with status 1, so a profile downloaded from the cloud is not
     * queued to be sent back.
     */
    fun addBabyInfoFromCloud(babyMilli:Long,babyName:String,babyDob:Long){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_BABY_MILLI1,babyMilli)
        contentValues.put(KEY_BABY_NAME1,babyName)
        contentValues.put(KEY_BABY_DOB1,babyDob)
        contentValues.put(KEY_SYNC_STATUS1,1)
        db.insert(BABY_INFO_TABLE,null,contentValues)
        db.close()
    }

    /**
     * COUNT(*) always returns one row, so reading column 0 after moveToFirst is valid even for an
     * empty table, which gives 0.
     */
    fun countBabyTable():Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT (*) FROM $BABY_INFO_TABLE"
        var cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var count=cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * babyMilli is a Long placed straight into the SQL text. Because the column is UNIQUE, the
     * result is 0 or 1.
     */
    fun isBabyMilliPresentInInfo(babyMilli:Long):Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT (*) FROM $BABY_INFO_TABLE WHERE $KEY_BABY_MILLI1= $babyMilli"
        var cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var count=cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * Counts other babies that already use this name. The row with the given milli is left out, so
     * a baby can keep its own name when edited. Example: baby 100 is named "Mia". ("Mia", 100)
     * gives 0, while ("Mia", 200) gives 1.
     */
    fun isBabyNamePresentInInfo(babyName:String,babyMilli:Long):Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT (*) FROM $BABY_INFO_TABLE WHERE $KEY_BABY_NAME1= ? AND $KEY_BABY_MILLI1!=$babyMilli"
        var cursor=db.rawQuery(selectQuery, arrayOf(babyName))
        cursor.moveToFirst()
        var count=cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * Returns an empty list for an unknown milli. Otherwise the list has one item, because
     * babymilli is UNIQUE. The date of birth is read as a string and parsed back to Long.
     */
    fun getBabyInfo(babyMilli: Long):ArrayList<DataItemBabyInfo>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_BABY_NAME1,$KEY_BABY_DOB1 FROM $BABY_INFO_TABLE WHERE $KEY_BABY_MILLI1= $babyMilli"
        val cursor=db.rawQuery(selectQuery,null)
        var babyInfoArray: ArrayList<DataItemBabyInfo> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                var babyName=cursor.getString(0)
                var babyDob=cursor.getString(1).toLong()
                var infoItem=DataItemBabyInfo(babyName,babyDob)
                babyInfoArray.add(infoItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyInfoArray
    }

    /**
     * Sets status 1 after the baby's profile has been uploaded, so it leaves the pending list.
     */
    fun BabyInfoSyncStatusDone(babyMilli:Long){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_SYNC_STATUS1,1)
        db.update(BABY_INFO_TABLE,contentValues,"$KEY_BABY_MILLI1 = ?", arrayOf(babyMilli.toString()))
        db.close()
    }

    /**
     * Every profile still at status 0, mapped with its id and milli so the uploader can identify
     * each one.
     */
    fun getSyncPendingBabyInfo():ArrayList<DataItemBabyInfoDetailed>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID1,$KEY_BABY_MILLI1,$KEY_BABY_NAME1,$KEY_BABY_DOB1 FROM $BABY_INFO_TABLE WHERE $KEY_SYNC_STATUS1= 0"
        val cursor=db.rawQuery(selectQuery,null)
        var babyInfoArray: ArrayList<DataItemBabyInfoDetailed> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var babyName=cursor.getString(2)
                var babyDob=cursor.getString(3).toLong()
                var infoItem=DataItemBabyInfoDetailed(id,babyMilli,babyName,babyDob)
                babyInfoArray.add(infoItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyInfoArray
    }

    /**
     * The loop keeps the last matching row, which is the only row because milli is UNIQUE. When
     * nothing matches, returningData stays null and the !! throws NullPointerException, so callers
     * need a milli that exists.
     */
    fun getSingleSyncPendingBabyInfo(babyMilli: Long):DataItemBabyInfoDetailed{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID1,$KEY_BABY_MILLI1,$KEY_BABY_NAME1,$KEY_BABY_DOB1 FROM $BABY_INFO_TABLE WHERE $KEY_BABY_MILLI1= $babyMilli"
        val cursor=db.rawQuery(selectQuery,null)
        var returningData: DataItemBabyInfoDetailed? =null
        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var babyName=cursor.getString(2)
                var babyDob=cursor.getString(3).toLong()
                returningData=DataItemBabyInfoDetailed(id,babyMilli,babyName,babyDob)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return returningData!!
    }

    /**
     * Returns each baby's milli as a string, in whatever order SQLite yields without ORDER BY.
     */
    fun getAllBabyInfos():ArrayList<String>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_BABY_MILLI1 FROM $BABY_INFO_TABLE"

        val cursor=db.rawQuery(selectQuery,null)
        var babyMilliArray: ArrayList<String> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                babyMilliArray.add(cursor.getString(0))
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyMilliArray
    }

    /**
     * Sorted by date of birth ascending, so the earliest-born baby comes first.
     */
    fun getAllBabyInfosDetailed():ArrayList<DataItemBabyInfoDetailed>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID1,$KEY_BABY_MILLI1,$KEY_BABY_NAME1,$KEY_BABY_DOB1 FROM $BABY_INFO_TABLE ORDER BY $KEY_BABY_DOB1 ASC"
        val cursor=db.rawQuery(selectQuery,null)
        var babyInfoArray: ArrayList<DataItemBabyInfoDetailed> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var babyName=cursor.getString(2)
                var babyDob=cursor.getString(3).toLong()
                var infoItem=DataItemBabyInfoDetailed(id,babyMilli,babyName,babyDob)
                babyInfoArray.add(infoItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyInfoArray
    }

    /**
     * Takes the first row of an unordered select, not a random choice. On an empty table
     * moveToFirst fails and getString throws, so at least one baby must exist (countBabyTable >
     * 0).
     */
    fun getRandomBabyMilli():Long{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_BABY_MILLI1 FROM $BABY_INFO_TABLE"
        val cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var babyMilli=cursor.getString(0).toLong()
        cursor.close()
        db.close()
        return babyMilli
    }

    /**
     * Same filter as getSyncPendingBabyInfo, but returns only the milli strings.
     */
    fun getSyncPendingBabyInfoMillis():ArrayList<String>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_BABY_MILLI1 FROM $BABY_INFO_TABLE WHERE $KEY_SYNC_STATUS1= 0"
        val cursor=db.rawQuery(selectQuery,null)
        var syncPendingBabyInfoMillis: ArrayList<String> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                syncPendingBabyInfoMillis.add(cursor.getString(0))
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return syncPendingBabyInfoMillis
    }

    /**
     * Removes only the profile row. The baby's diary rows stay until deleteBabyDiary is called
     * with the same Long milli.
     */
    fun deleteBaby(babyMilli: Long) {
        var db=this.writableDatabase
        db.delete(BABY_INFO_TABLE,"$KEY_BABY_MILLI1 = ?", arrayOf(babyMilli.toString()))
        db.close()
    }

    /**
     * A result of 0 means no profile is waiting for upload.
     */
    fun isSyncPendingBabyInfoTable():Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT (*) FROM $BABY_INFO_TABLE WHERE $KEY_SYNC_STATUS1=0"
        var cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var count=cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * New entries start at status 0 and so appear in getSyncPendingBabyDiarys.
     */
    fun addBabyDiary(babyMilli:Long,contentTimeMilli:Long,textContent:String,mediaContent:String){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_BABY_MILLI2,babyMilli)
        contentValues.put(KEY_CONTENT_TIME_MILLI2,contentTimeMilli)
        contentValues.put(KEY_TEXT_CONTENT2,textContent)
        contentValues.put(KEY_MEDIA_CONTENT2,mediaContent)
        contentValues.put(KEY_SYNC_STATUS2,0)
        db.insert(BABY_DIARY_TABLE,null,contentValues)
        db.close()
    }

    /**
     * Status 1 keeps an entry downloaded from the cloud out of the upload queue.
     */
    fun addBabyDiaryFromCloud(babyMilli:Long,contentTimeMilli:Long,textContent:String,mediaContent: String){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_BABY_MILLI2,babyMilli)
        contentValues.put(KEY_CONTENT_TIME_MILLI2,contentTimeMilli)
        contentValues.put(KEY_TEXT_CONTENT2,textContent)
        contentValues.put(KEY_MEDIA_CONTENT2,mediaContent)
        contentValues.put(KEY_SYNC_STATUS2,1)
        db.insert(BABY_DIARY_TABLE,null,contentValues)
        db.close()
    }

    /**
     * Overwrites every field of the row with this id, including which baby it belongs to, and
     * requeues it with status 0.
     */
    fun updateBabyDiary(babyMilli:Long,contentTimeMilli:Long,textContent:String,mediaContent:String,id:Int){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_BABY_MILLI2,babyMilli)
        contentValues.put(KEY_CONTENT_TIME_MILLI2,contentTimeMilli)
        contentValues.put(KEY_TEXT_CONTENT2,textContent)
        contentValues.put(KEY_MEDIA_CONTENT2,mediaContent)
        contentValues.put(KEY_SYNC_STATUS2,0)
        db.update(BABY_DIARY_TABLE,contentValues,"$KEY_ID2 = ?", arrayOf(id.toString()))
        db.close()
    }

    /**
     * All entries of one baby, newest content time first.
     */
    fun getAllBabyDiary(babyMilli: Long):ArrayList<DataItemBabyDiary>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2,$KEY_BABY_MILLI2,$KEY_CONTENT_TIME_MILLI2,$KEY_TEXT_CONTENT2,$KEY_MEDIA_CONTENT2 FROM $BABY_DIARY_TABLE " +
                "WHERE $KEY_BABY_MILLI2 = $babyMilli ORDER BY $KEY_CONTENT_TIME_MILLI2 DESC"
        val cursor=db.rawQuery(selectQuery,null)
        var babyDiaryArray: ArrayList<DataItemBabyDiary> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var contentTimeMilli=cursor.getString(2).toLong()
                var textContent=cursor.getString(3)
                var mediaContent=cursor.getString(4)
                var diaryItem=DataItemBabyDiary(id,babyMilli,contentTimeMilli,textContent,mediaContent)
                babyDiaryArray.add(diaryItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyDiaryArray
    }

    /**
     * Keeps only entries whose media string is not empty. Rows with NULL media are also dropped,
     * because NULL != '' is not true in SQL.
     */
    fun getAllBabyDiaryWithImages(babyMilli: Long):ArrayList<DataItemBabyDiary>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2,$KEY_BABY_MILLI2,$KEY_CONTENT_TIME_MILLI2,$KEY_TEXT_CONTENT2,$KEY_MEDIA_CONTENT2 FROM $BABY_DIARY_TABLE " +
                "WHERE $KEY_BABY_MILLI2 = $babyMilli AND $KEY_MEDIA_CONTENT2!='' ORDER BY $KEY_CONTENT_TIME_MILLI2 DESC"
        val cursor=db.rawQuery(selectQuery,null)
        var babyDiaryArray: ArrayList<DataItemBabyDiary> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var contentTimeMilli=cursor.getString(2).toLong()
                var textContent=cursor.getString(3)
                var mediaContent=cursor.getString(4)
                var diaryItem=DataItemBabyDiary(id,babyMilli,contentTimeMilli,textContent,mediaContent)
                babyDiaryArray.add(diaryItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyDiaryArray
    }

    /**
     * Entry count for one baby. COUNT always yields one row, so 0 is returned when the baby has
     * none.
     */
    fun countBabyDiary(babyMilli: Long):Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT(*) FROM $BABY_DIARY_TABLE WHERE $KEY_BABY_MILLI2 = $babyMilli"
        var cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var countValue=cursor.getInt(0)
        cursor.close()
        return countValue
    }

    /**
     * Returns the id of the entry with this baby and content time, or 0 when there is none.
     * Auto-assigned SQLite ids start at 1, so 0 cannot be confused with a real row. If several
     * rows match, the first is used.
     */
    fun getJournalPresentId(babyMilli: Long,contentTimeMilli:Long):Int{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2 FROM $BABY_DIARY_TABLE WHERE $KEY_BABY_MILLI2= $babyMilli " +
                "AND $KEY_CONTENT_TIME_MILLI2= $contentTimeMilli"
        var cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var idValue=0
        if(cursor.moveToFirst()){
            idValue= cursor.getString(0).toInt()
        }
        cursor.close()
        return idValue
    }

    /**
     * Marks rows by baby and content time rather than by id, so every row sharing that pair
     * becomes status 1.
     */
    fun BabyDiarySyncStatusDone(babyMilli:Long,contentTimeMilli:Long){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_SYNC_STATUS2,1)
        db.update(BABY_DIARY_TABLE,contentValues,"$KEY_BABY_MILLI2 = ? AND $KEY_CONTENT_TIME_MILLI2 = ?", arrayOf(babyMilli.toString(),contentTimeMilli.toString()))
        db.close()
    }

    /**
     * Returns 0 when no entry has this id.
     */
    fun getContentTimeMilli(id:Int):Long{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_CONTENT_TIME_MILLI2 FROM $BABY_DIARY_TABLE WHERE $KEY_ID2= $id"
        val cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var contentTimeMilliValue:Long=0
        if(cursor.moveToFirst()){
            contentTimeMilliValue= cursor.getString(0).toLong()
        }
        cursor.close()
        return contentTimeMilliValue
    }

    /**
     * Returns an empty string when no entry has this id.
     */
    fun getTextContent(id:Int):String{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_TEXT_CONTENT2 FROM $BABY_DIARY_TABLE WHERE $KEY_ID2= $id"
        val cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var textContentValue:String=""
        if(cursor.moveToFirst()){
            textContentValue= cursor.getString(0)
        }
        cursor.close()
        return textContentValue
    }

    /**
     * Returns an empty string when no entry has this id, the same value a row without media holds.
     */
    fun getMediaContent(id:Int):String{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_MEDIA_CONTENT2 FROM $BABY_DIARY_TABLE WHERE $KEY_ID2= $id"
        val cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var mediaContentValue:String=""
        if(cursor.moveToFirst()){
            mediaContentValue= cursor.getString(0)
        }
        cursor.close()
        return mediaContentValue
    }

    /**
     * Deletes one entry by its id. Kotlin picks this overload for an Int argument:
     * deleteBabyDiary(5) removes entry 5, while deleteBabyDiary(5L) removes every entry of baby 5.
     */
    fun deleteBabyDiary(id:Int){
        var db=this.writableDatabase
        db.delete(BABY_DIARY_TABLE,"$KEY_ID2 = ?", arrayOf(id.toString()))
        db.close()
    }

    /**
     * Pending entries for all babies, in no set order.
     */
    fun getSyncPendingBabyDiarys():ArrayList<DataItemBabyDiary>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2,$KEY_BABY_MILLI2,$KEY_CONTENT_TIME_MILLI2,$KEY_TEXT_CONTENT2,$KEY_MEDIA_CONTENT2 FROM $BABY_DIARY_TABLE" +
                " WHERE $KEY_SYNC_STATUS2= 0"

        val cursor=db.rawQuery(selectQuery,null)
        var babyDiaryArray: ArrayList<DataItemBabyDiary> = ArrayList()

        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var contentTimeMilli=cursor.getString(2).toLong()
                var textContent=cursor.getString(3)
                var mediaContent=cursor.getString(4)

                var diaryItem=DataItemBabyDiary(id,babyMilli,contentTimeMilli,textContent,mediaContent)
                babyDiaryArray.add(diaryItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyDiaryArray
    }

    /**
     * Same as getSyncPendingBabyDiarys, limited to one baby.
     */
    fun getSyncPendingBabyDiarysOfBaby(babyMilli: Long):ArrayList<DataItemBabyDiary>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2,$KEY_BABY_MILLI2," +
                "$KEY_CONTENT_TIME_MILLI2,$KEY_TEXT_CONTENT2,$KEY_MEDIA_CONTENT2 " +
                "FROM $BABY_DIARY_TABLE " +
                "WHERE $KEY_BABY_MILLI2=$babyMilli AND $KEY_SYNC_STATUS2= 0"

        val cursor=db.rawQuery(selectQuery,null)
        var babyDiaryArray: ArrayList<DataItemBabyDiary> = ArrayList()

        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var contentTimeMilli=cursor.getString(2).toLong()
                var textContent=cursor.getString(3)
                var mediaContent=cursor.getString(4)

                var diaryItem=DataItemBabyDiary(id,babyMilli,contentTimeMilli,textContent,mediaContent)
                babyDiaryArray.add(diaryItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyDiaryArray
    }

    /**
     * Joins every row's media string with no separator, then splits on ", " and drops the last
     * piece. This expects each stored string to be names that each end in ", ". Example: rows
     * "a.jpg, b.jpg, " and "c.jpg, " join to "a.jpg, b.jpg, c.jpg, ", which splits into a, b, c
     * and a trailing empty piece. removeLast drops that empty piece. Rows with empty media add
     * nothing.
     */
    fun getAllMediaContent():ArrayList<String>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_MEDIA_CONTENT2 FROM $BABY_DIARY_TABLE"

        val cursor=db.rawQuery(selectQuery,null)
        var joinedMediaContent=""
        if(cursor.moveToFirst()){
            do{
                joinedMediaContent+=(cursor.getString(0))
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()

        var mediaArray: ArrayList<String> = ArrayList()
        // With no media anywhere, the split is skipped and an empty list is returned.
        if(joinedMediaContent!=""){
            mediaArray=Regex(", ").split(joinedMediaContent).toTypedArray().toList() as ArrayList<String>
            mediaArray.removeLast()
        }

        return mediaArray
    }

    /**
     * Overload taking a Long baby milli, which deletes every diary entry of that baby. Bin rows
     * are not touched.
     */
    fun deleteBabyDiary(babyMilli: Long){
        var db=this.writableDatabase
        db.delete(BABY_DIARY_TABLE,"$KEY_BABY_MILLI2 = ?", arrayOf(babyMilli.toString()))
        db.close()
    }

    /**
     * Content times of one baby within the range, with both ends included, in ascending order.
     */
    fun getPrintableDates(babyMilli: Long,starttime:Long,endtime:Long):ArrayList<Long>{
        var db=this.writableDatabase
        var contentTimes:ArrayList<Long> = ArrayList()
        val selectQuery="SELECT $KEY_CONTENT_TIME_MILLI2 FROM $BABY_DIARY_TABLE " +
                "WHERE $KEY_BABY_MILLI2=$babyMilli AND $KEY_CONTENT_TIME_MILLI2>=$starttime AND $KEY_CONTENT_TIME_MILLI2<=$endtime " +
                "ORDER BY $KEY_CONTENT_TIME_MILLI2 ASC"
        val cursor=db.rawQuery(selectQuery,null)
        if(cursor.moveToFirst()){
            do{
                contentTimes.add(cursor.getString(0).toLong())
            }while(cursor.moveToNext())
        }

        cursor.close()
        db.close()
        return contentTimes
    }

    /**
     * Matches the exact content time across all babies, not a day range, so it relies on the value
     * coming from a stored row such as one returned by getPrintableDates.
     */
    fun getBabyDiaryonDate(contentTime:Long):ArrayList<DataItemBabyDiary>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2,$KEY_BABY_MILLI2,$KEY_CONTENT_TIME_MILLI2," +
                "$KEY_TEXT_CONTENT2,$KEY_MEDIA_CONTENT2 " +
                "FROM $BABY_DIARY_TABLE " +
                "WHERE $KEY_CONTENT_TIME_MILLI2= $contentTime"
        val cursor=db.rawQuery(selectQuery,null)
        var babyDiaryArray: ArrayList<DataItemBabyDiary> = ArrayList()

        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var contentTimeMilli=cursor.getString(2).toLong()
                var textContent=cursor.getString(3)
                var mediaContent=cursor.getString(4)

                var diaryItem=DataItemBabyDiary(id,babyMilli,contentTimeMilli,textContent,mediaContent)
                babyDiaryArray.add(diaryItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyDiaryArray
    }

    /**
     * A prefix search: the bound argument is the text followed by %, so "fir" matches "First
     * tooth" but not "Her first tooth". SQLite's LIKE ignores ASCII case by default. A % or _
     * typed into searchText acts as a wildcard.
     */
    fun getSearchBabyDiary(babyMilli: Long,searchText:String):ArrayList<DataItemBabyDiary>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2,$KEY_BABY_MILLI2,$KEY_CONTENT_TIME_MILLI2" +
                ",$KEY_TEXT_CONTENT2,$KEY_MEDIA_CONTENT2 " +
                "FROM $BABY_DIARY_TABLE " +
                "WHERE $KEY_BABY_MILLI2 = $babyMilli " +
                "AND $KEY_TEXT_CONTENT2 LIKE ? " +
                "ORDER BY $KEY_CONTENT_TIME_MILLI2 DESC"
        val cursor=db.rawQuery(selectQuery, arrayOf("$searchText%"))
        var babyDiarySearchResultArray: ArrayList<DataItemBabyDiary> = ArrayList()

        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var contentTimeMilli=cursor.getString(2).toLong()
                var textContent=cursor.getString(3)
                var mediaContent=cursor.getString(4)

                var diarySearchResultItem=DataItemBabyDiary(id,babyMilli,contentTimeMilli,textContent,mediaContent)
                babyDiarySearchResultArray.add(diarySearchResultItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyDiarySearchResultArray
    }

    /**
     * A result of 0 means no diary entry is waiting for upload.
     */
    fun isSyncPendingBabyDiaryTable():Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT (*) FROM $BABY_DIARY_TABLE WHERE $KEY_SYNC_STATUS2=0"
        var cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var count=cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * Copies an entry into the bin, where it gets a new bin id unrelated to its old diary id.
     */
    fun addBabyDiaryBin(babyMilli:Long,contentTimeMilli:Long,textContent:String,mediaContent:String){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_BABY_MILLI2,babyMilli)
        contentValues.put(KEY_CONTENT_TIME_MILLI2,contentTimeMilli)
        contentValues.put(KEY_TEXT_CONTENT2,textContent)
        contentValues.put(KEY_MEDIA_CONTENT2,mediaContent)
        db.insert(BABY_DIARY_BIN_TABLE,null,contentValues)
        db.close()
    }

    /**
     * The id here is the bin row's own id, as returned by getAllBabyDiaryBin.
     */
    fun deleteBabyDiaryBin(id:Int){
        var db=this.writableDatabase
        db.delete(BABY_DIARY_BIN_TABLE,"$KEY_ID2 = ?", arrayOf(id.toString()))
        db.close()
    }

    /**
     * Sorted by bin id descending, so the most recently binned entries come first.
     */
    fun getAllBabyDiaryBin():ArrayList<DataItemBabyDiary>{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_ID2,$KEY_BABY_MILLI2,$KEY_CONTENT_TIME_MILLI2," +
                "$KEY_TEXT_CONTENT2,$KEY_MEDIA_CONTENT2 " +
                "FROM $BABY_DIARY_BIN_TABLE " +
                "ORDER BY $KEY_ID2 DESC"
        val cursor=db.rawQuery(selectQuery,null)
        var babyDiaryBinArray: ArrayList<DataItemBabyDiary> = ArrayList()
        if(cursor.moveToFirst()){
            do{
                var id=cursor.getString(0).toInt()
                var babyMilli=cursor.getString(1).toLong()
                var contentTimeMilli=cursor.getString(2).toLong()
                var textContent=cursor.getString(3)
                var mediaContent=cursor.getString(4)
                var diaryBinItem=DataItemBabyDiary(id,babyMilli,contentTimeMilli,textContent,mediaContent)
                babyDiaryBinArray.add(diaryBinItem)
            }while(cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return babyDiaryBinArray
    }

    /**
     * Empties the bin for all babies at once.
     */
    fun deleteAllBabyDiaryBin(){
        var db=this.writableDatabase
        db.execSQL("DELETE FROM $BABY_DIARY_BIN_TABLE")
        db.close()
    }

    /**
     * Because the name is UNIQUE, adding a name again stores nothing, and the name keeps its
     * original position for imageCacheLastEntry.
     */
    fun addImageCache(imageName:String){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_IMAGE_NAME3,imageName)
        db.insert(IMAGE_CACHE_TABLE,null,contentValues)
        db.close()
    }

    fun deleteImageCache(imageName: String){
        var db=this.writableDatabase
        db.delete(IMAGE_CACHE_TABLE,"$KEY_IMAGE_NAME3 = ?", arrayOf(imageName))
        db.close()
    }

    /**
     * Returns 0 or 1, because names are UNIQUE.
     */
    fun isImageCachePresent(imageName:String):Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT (*) FROM $IMAGE_CACHE_TABLE WHERE $KEY_IMAGE_NAME3= ?"
        var cursor=db.rawQuery(selectQuery, arrayOf(imageName))
        cursor.moveToFirst()
        var count=cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * Orders by the implicit rowid, so this returns the most recently added name. LIMIT 0,1 means
     * offset 0, one row. It returns an empty string when the table is empty. Reading this name and
     * then deleting it walks the table from newest to oldest.
     */
    fun imageCacheLastEntry():String{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_IMAGE_NAME3 FROM $IMAGE_CACHE_TABLE ORDER BY rowid DESC LIMIT 0,1"
        val cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var imageNameValue:String=""
        if(cursor.moveToFirst()){
            imageNameValue= cursor.getString(0)
        }
        cursor.close()
        return imageNameValue
    }

    /**
     * Same queue behaviour as addImageCache, kept in a separate table.
     */
    fun addImageDeleteCache(imageName:String){
        var db=this.writableDatabase
        var contentValues=ContentValues()
        contentValues.put(KEY_IMAGE_NAME4,imageName)
        db.insert(IMAGE_DELETE_CACHE_TABLE,null,contentValues)
        db.close()
    }

    fun deleteImageDeleteCache(imageName: String){
        var db=this.writableDatabase
        db.delete(IMAGE_DELETE_CACHE_TABLE,"$KEY_IMAGE_NAME4 = ?", arrayOf(imageName))
        db.close()
    }

    /**
     * Returns 0 or 1, because names are UNIQUE.
     */
    fun isImageDeleteCachePresent(imageName:String):Int{
        var db=this.writableDatabase
        var selectQuery="SELECT COUNT (*) FROM $IMAGE_DELETE_CACHE_TABLE WHERE $KEY_IMAGE_NAME4=?"
        var cursor=db.rawQuery(selectQuery, arrayOf(imageName))
        cursor.moveToFirst()
        var count=cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * Most recently added name in the delete list, or an empty string when the list is empty.
     */
    fun imageDeleteCacheLastEntry():String{
        var db=this.writableDatabase
        val selectQuery="SELECT $KEY_IMAGE_NAME4 FROM $IMAGE_DELETE_CACHE_TABLE ORDER BY rowid DESC LIMIT 0,1"
        val cursor=db.rawQuery(selectQuery,null)
        cursor.moveToFirst()
        var imageNameValue:String=""
        if(cursor.moveToFirst()){
            imageNameValue= cursor.getString(0)
        }
        cursor.close()
        return imageNameValue
    }

    /**
     * Empties the profile, diary and both image-name tables. The bin table is not in this list, so
     * its rows remain.
     */
    fun clearTables(){
        var db=this.writableDatabase
        db.execSQL("DELETE FROM $BABY_INFO_TABLE")
        db.execSQL("DELETE FROM $BABY_DIARY_TABLE")
        db.execSQL("DELETE FROM $IMAGE_CACHE_TABLE")
        db.execSQL("DELETE FROM $IMAGE_DELETE_CACHE_TABLE")
        db.close()
    }
}
