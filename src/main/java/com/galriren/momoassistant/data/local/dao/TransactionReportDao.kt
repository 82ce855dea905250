/*
 * Inserts one row per exported report and returns its generated id.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import com.galriren.momoassistant.data.local.entity.TransactionReportEntity

@Dao
interface TransactionReportDao {
    @Insert
    suspend fun insert(entity: TransactionReportEntity): Long
}
