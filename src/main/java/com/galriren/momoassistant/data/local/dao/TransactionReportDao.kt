package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.TransactionReportEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionReportDao {
    @Insert
    suspend fun insert(entity: TransactionReportEntity): Long

    @Query("SELECT * FROM transaction_reports ORDER BY createdAt DESC, id DESC")
    fun getAll(): Flow<List<TransactionReportEntity>>
}
