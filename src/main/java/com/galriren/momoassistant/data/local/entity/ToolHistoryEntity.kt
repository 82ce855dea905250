/*
 * One logged tool run: its input, result text, optional amount and creation time.
 */
package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tool_history")
data class ToolHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val toolName: String,
    val input: String,
    val result: String,
    val amount: Double?,
    val createdAt: Long,
)
