/*
 * Room access for users: newest-first lists of all users or of one organization's users, both
 * Flows that re-emit after any users-table change, plus lookup by id and writes matched on the
 * primary key.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.galriren.momoassistant.data.local.entity.UserEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM users ORDER BY createdAt DESC")
    fun getAll(): Flow<List<UserEntity>>

    @Query("SELECT * FROM users WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): UserEntity?

    @Query("SELECT * FROM users WHERE organizationId = :organizationId ORDER BY createdAt DESC")
    fun getByOrganization(organizationId: Long): Flow<List<UserEntity>>

    @Insert
    suspend fun insert(entity: UserEntity): Long

    @Update
    suspend fun update(entity: UserEntity)

    @Delete
    suspend fun delete(entity: UserEntity)
}
